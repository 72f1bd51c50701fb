/*
 * Base Parcelable for authentication outcomes that stores only its ResultType, writing it with
 * writeValue and reading it back with readValue and a cast.
 */
package com.garvatro.threeds.domain.model

import android.os.Parcel
import android.os.Parcelable

import com.garvatro.threeds.Application

open class AuthenticationResult(val resultType: ResultType) :  Parcelable {

    override fun describeContents() = 0

    override fun toString() = "${Application.decryptString("")}$resultType"

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeValue(resultType)
        }
    }

    companion object CREATOR : Parcelable.Creator<AuthenticationResult> {
        override fun createFromParcel(parcel: Parcel): AuthenticationResult {
            // The class loader of AuthenticationResult lets readValue rebuild the ResultType, and
            // this CREATOR always returns the base class, never a subclass.
            return AuthenticationResult(parcel.readValue(AuthenticationResult::class.java.classLoader) as ResultType)
        }

        override fun newArray(size: Int): Array<AuthenticationResult?> {
            return arrayOfNulls(size)
        }
    }
}
