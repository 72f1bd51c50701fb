/*
 * Describes a failed authentication as an AuthenticationResult of type Error. The parcel holds the
 * error type first, then the code and the optional description, and CREATOR reads them back in
 * that order.
 */
package com.garvatro.threeds.domain.model

import android.os.Parcel
import android.os.Parcelable

import com.garvatro.threeds.Application

data class AuthenticationError(
    val errorType: AuthenticationErrorType,
    val errorCode: String,
    internal val errorDescription: String? = null
) : AuthenticationResult(ResultType.Error) {
    /**
     * An absent errorDescription appears as the text "null" in this output.
     */
    override fun toString() = "${Application.decryptString("")}$errorType${Application.decryptString("")}$errorCode${Application.decryptString("")}$errorDescription"

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            errorType.writeToParcel(parcel, flags)
            writeString(errorCode)
            writeString(errorDescription)
        }
    }

    companion object CREATOR : Parcelable.Creator<AuthenticationError> {
        override fun createFromParcel(parcel: Parcel): AuthenticationError {
            // The error type is read first to match writeToParcel, so the two strings that follow
            // land in errorCode and errorDescription.
            return AuthenticationError(
                AuthenticationErrorType.CREATOR.createFromParcel(parcel),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<AuthenticationError?> {
            return arrayOfNulls(size)
        }
    }
}
