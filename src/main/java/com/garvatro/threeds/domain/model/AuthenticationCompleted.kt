/*
 * Carries a completed authentication's SDK transaction id and status, and moves them through a
 * Parcel by writing, then reading, both strings in the same order.
 */
package com.garvatro.threeds.domain.model

import android.os.Parcel
import android.os.Parcelable

import com.garvatro.threeds.Application

data class AuthenticationCompleted(val sdkTransactionId: String, val transactionStatus: String) : AuthenticationResult(ResultType.Completed) {
    override fun toString() = "${Application.decryptString("")}$sdkTransactionId${Application.decryptString("")}$transactionStatus"

    /**
     * Only the two strings are written, not resultType, because the constructor fixes resultType
     * to Completed when the object is read back.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(sdkTransactionId)
            writeString(transactionStatus)
        }
    }

    companion object CREATOR : Parcelable.Creator<AuthenticationCompleted> {
        override fun createFromParcel(parcel: Parcel): AuthenticationCompleted {
            return AuthenticationCompleted(parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<AuthenticationCompleted?> {
            return arrayOfNulls(size)
        }
    }
}
