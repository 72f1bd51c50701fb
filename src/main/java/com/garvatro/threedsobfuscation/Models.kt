/*
 * Holds the data types passed through a 3-D Secure transaction. SessionInfo and SelectOption are
 * parcelled by hand: strings are written and read in the same order, so the two methods of each
 * must change together. SdkConfig holds defaults, and ChannelData is what the 3DS server receives.
 * The interface and UI element enums carry the two-digit codes Gson writes for them.
 */
package com.garvatro.threedsobfuscation

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.util.UUID

data class SessionInfo(
    val sessionSecret: String,
    val sessionId: String,
    val scheme: String,
    val sdkVersion: String,
) : Parcelable {

    override fun describeContents() = 0

    /**
     * The order must match createFromParcel: secret, id, scheme, version.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(sessionSecret)
        parcel.writeString(sessionId)
        parcel.writeString(scheme)
        parcel.writeString(sdkVersion)
    }

    companion object CREATOR : Parcelable.Creator<SessionInfo> {
        /**
         * Each !! throws on a null string, so a SessionInfo is never rebuilt with a missing field.
         */
        override fun createFromParcel(parcel: Parcel) =
            SessionInfo(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readString()!!)

        override fun newArray(size: Int): Array<SessionInfo?> = arrayOfNulls(size)
    }
}

enum class CardScheme {
    MASTERCARD, VISA, DINERS, JCB, AMEX;

    /**
     * from(" visa ") trims and matches VISA; from(null) compares every name with null and returns
     * null.
     */
    companion object {
        /** The scheme named by [scheme], whatever its case; null when it names none. */
        fun from(scheme: String?): CardScheme? = values().firstOrNull { it.name.equals(scheme?.trim(), ignoreCase = true) }
    }
}

/**
 * toString gives the bare value, so a string template prints 2.1.0 rather than the data-class
 * form.
 */
data class MessageVersion(val value: String) {
    override fun toString() = value
}

/** The SDK's fixed settings. */
data class SdkConfig(
    val sdkReferenceNumber: String = "3DS_LOA_SDK_GRVT_020200_00001",
    val maxTimeoutMinutes: Int = 5,
    val minSdkVersion: Int = 21,
    val maxAppUrlLength: Int = 256,
    val messageVersions: List<MessageVersion> = listOf(MessageVersion("2.1.0"), MessageVersion("2.2.0")),
)

enum class SdkInterfaceType {
    /**
     * Gson writes NATIVE as "01" and reads "01" back as NATIVE; the same two-digit mapping holds
     * for every constant here and in SdkUiElement.
     */
    @SerializedName("01") NATIVE,
    @SerializedName("02") HTML,
    @SerializedName("03") BOTH
}

enum class SdkUiElement {
    @SerializedName("01") TEXT,
    @SerializedName("02") SINGLE_SELECT,
    @SerializedName("03") MULTI_SELECT,
    @SerializedName("04") OOB,
    @SerializedName("05") HTML_OTHER
}

/** The channel data sent to the 3DS server: device data encrypted to the directory server's key. */
data class ChannelData(
    val sdkAppId: UUID,
    val maxTimeout: Int,
    val sdkEphemeralPublicKey: String,
    val sdkReferenceNumber: String,
    val deviceData: String,
    val sdkTransactionId: UUID,
    val sdkInterfaceType: SdkInterfaceType,
    val sdkUiElements: List<SdkUiElement>,
)

/** One option of a select challenge. */
data class SelectOption(val key: String, val text: String) : Parcelable {

    override fun describeContents() = 0

    /**
     * Key first, then text, the order createFromParcel reads them back.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(key)
        parcel.writeString(text)
    }

    companion object CREATOR : Parcelable.Creator<SelectOption> {
        override fun createFromParcel(parcel: Parcel) = SelectOption(parcel.readString()!!, parcel.readString()!!)

        override fun newArray(size: Int): Array<SelectOption?> = arrayOfNulls(size)
    }
}

/** A 3-D Secure 1 challenge's result as the sessions server reports it. */
sealed class ThreeDS1ChallengeResult {
    /**
     * Neither carries data; only the subclass tells the outcome.
     */
    class CompletedResult : ThreeDS1ChallengeResult()
    class FailedResult : ThreeDS1ChallengeResult()
}
