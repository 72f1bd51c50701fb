/*
 * The error categories of an authentication result, made Parcelable so they can be carried in a
 * Bundle or an Intent.
 */
package com.garvatro.threeds.domain.model

import android.os.Parcel
import android.os.Parcelable

enum class AuthenticationErrorType : Parcelable {
    AuthenticationProcessError,
    ConnectivityError,
    ProtocolError;

    override fun describeContents() = 0

    /**
     * Only the ordinal is written. Reordering or inserting constants therefore changes what a
     * parcel that is already written reads back as.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeInt(ordinal)

    companion object CREATOR : Parcelable.Creator<AuthenticationErrorType> {
        // An index outside 0..2 throws ArrayIndexOutOfBoundsException.
        override fun createFromParcel(parcel: Parcel) = values()[parcel.readInt()]

        override fun newArray(size: Int): Array<AuthenticationErrorType?> = arrayOfNulls(size)
    }
}
