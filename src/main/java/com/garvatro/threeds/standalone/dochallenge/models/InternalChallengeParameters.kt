/*
 * Carries the four values a challenge needs, and lets Android pass them between components as a
 * Parcelable. writeToParcel writes the fields in declaration order, and CREATOR reads them back in
 * that same order, so the two must change together.
 */
package com.garvatro.threeds.standalone.dochallenge.models

import android.os.Parcel
import android.os.Parcelable

data class InternalChallengeParameters(
    val threeDSServerTransactionID: String,
    val acsTransactionID: String,
    val acsRefNumber: String,
    val acsSignedContent: String
) : Parcelable {

    override fun describeContents(): Int {
        // Zero means the parcel holds no file descriptors.
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(threeDSServerTransactionID)
        parcel.writeString(acsTransactionID)
        parcel.writeString(acsRefNumber)
        parcel.writeString(acsSignedContent)
    }

    companion object {
        @Suppress("unused")
        @JvmField
        val CREATOR: Parcelable.Creator<InternalChallengeParameters> =
            object : Parcelable.Creator<InternalChallengeParameters> {

                override fun createFromParcel(parcel: Parcel): InternalChallengeParameters {
                    // Arguments are read in the order writeToParcel wrote them; each is asserted
                    // non-null, so a null string in the parcel throws here.
                    return InternalChallengeParameters(
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readString()!!
                    )
                }

                override fun newArray(size: Int): Array<out InternalChallengeParameters?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
