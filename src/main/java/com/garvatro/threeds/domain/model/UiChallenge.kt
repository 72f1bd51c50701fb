package com.garvatro.threeds.domain.model

import com.garvatro.threeds.Application
import com.garvatro.threedsobfuscation.MessageVersion
import java.util.UUID

/**
 * UiChallenge class designed to abstract possible UI challenges.
 */
sealed class UiChallenge : ChallengeResponse() {

    /**
     * HTML Challenge UI
     */
    data class HtmlUiChallenge(
        /**
         * Identifies the 3-D Secure Server-generated unique identifier for a single transaction
         * attempt.
         */
        override val threeDSServerTransactionId: String,

        /**
         * Identifies the Access Control Server (ACS) -generated unique identifier
         */
        override val acsTransactionId: String,

        /**
         * Message version of the request
         */
        override val messageVersion: MessageVersion,

        /**
         * Universally unique transaction identifier assigned by the 3DS Requestor App or the 3DS Server to
         * identify a single transaction
         */
        override val sdkTransactionId: UUID,

        /**
         * Indicates the number of times this CReq message has been resent to the ACS by the SDK
         */
        override val acsCounterAtoS: Int,

        /**
         * Challenge HTML from ACS to be shown through a WebView
         */
        val challengeHTML: String,

        /**
         * Optional refresh for the challenge HTML.
         */
        val acsHTMLRefresh: String?
    ) : UiChallenge() {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is HtmlUiChallenge) return false

            if (threeDSServerTransactionId != other.threeDSServerTransactionId) return false
            if (acsTransactionId != other.acsTransactionId) return false
            if (messageVersion != other.messageVersion) return false
            if (sdkTransactionId != other.sdkTransactionId) return false
            if (acsCounterAtoS != other.acsCounterAtoS) return false
            if (challengeHTML != other.challengeHTML) return false
            return acsHTMLRefresh == other.acsHTMLRefresh
        }

        override fun hashCode(): Int {
            var result = threeDSServerTransactionId.hashCode()
            result = 31 * result + acsTransactionId.hashCode()
            result = 31 * result + messageVersion.value.hashCode()
            result = 31 * result + sdkTransactionId.hashCode()
            result = 31 * result + acsCounterAtoS.hashCode()
            result = 31 * result + challengeHTML.hashCode()
            result = 31 * result + (acsHTMLRefresh?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String =
            Application.IdcilIvg("") + threeDSServerTransactionId +
                Application.IdcilIvg("") + acsTransactionId +
                Application.IdcilIvg("") + messageVersion +
                Application.IdcilIvg("") + sdkTransactionId +
                Application.IdcilIvg("") + acsCounterAtoS +
                Application.IdcilIvg("") + challengeHTML +
                Application.IdcilIvg("") + acsHTMLRefresh +
                ""
    }

    /**
     * Native Challenge UI
     */
    sealed class NativeUiChallenge : UiChallenge() {

        /**
         * Issuer Image provide by ACS
         */
        abstract val issuerImage: ChallengeImageUrls?

        /**
         * Payment System Image provide by ACS
         */
        abstract val paymentSystemImage: ChallengeImageUrls?

        /**
         * Challenge info header when provided (from SDK or ACS)
         */
        abstract val challengeInfoHeader: String?

        /**
         * Challenge info label when provided (from SDK or ACS)
         */
        abstract val challengeInfoLabel: String?

        /**
         * Challenge info text when provided by ACS
         */
        abstract val challengeInfoText: String?

        /**
         * If the challenge will present text entry field on the Challenge UI
         */
        abstract val challengeInfoTextIndicator: Boolean?

        abstract val expandInfoLabel: String?

        abstract val expandInfoText: String?

        abstract val whitelistingInfoText: String?

        abstract val whyInfoLabel: String?

        abstract val whyInfoText: String?

        /**
         * Text Challenge Information including such as the label and other specifics for the Text Challenge
         */
        data class TextChallenge(
            /**
             * Identifies the 3-D Secure Server-generated unique identifier for a single transaction
             * attempt.
             */
            override val threeDSServerTransactionId: String,

            /**
             * Identifies the Access Control Server (ACS) -generated unique identifier
             */
            override val acsTransactionId: String,

            /**
             * Message version of the request
             */
            override val messageVersion: MessageVersion,

            /**
             * Universally unique transaction identifier assigned by the SDK to identify a single transaction.
             */
            override val sdkTransactionId: UUID,

            /**
             * Indicates the number of times this CReq message has been resent to the ACS by the SDK
             */
            override val acsCounterAtoS: Int,

            /**
             * Issuer Image provide by ACS
             */
            override val issuerImage: ChallengeImageUrls?,

            /**
             * Payment System Image provide by ACS
             */
            override val paymentSystemImage: ChallengeImageUrls?,

            /**
             * Challenge info header when provided (from SDK or ACS)
             */
            override val challengeInfoHeader: String?,

            /**
             * Challenge info label when provided (from SDK or ACS)
             */
            override val challengeInfoLabel: String?,

            /**
             * Challenge info text when provided by ACS
             */
            override val challengeInfoText: String?,

            /**
             * If the challenge will present text entry field on the Challenge UI
             */
            override val challengeInfoTextIndicator: Boolean,

            /**
             * Label for Submit Authentication button
             */
            val submitAuthenticationLabel: String,

            override val expandInfoLabel: String?,

            override val expandInfoText: String?,

            override val whitelistingInfoText: String?,

            override val whyInfoLabel: String?,

            override val whyInfoText: String?,

            val resendInformationLabel: String?

        ) : NativeUiChallenge() {

            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is TextChallenge) return false

                if (threeDSServerTransactionId != other.threeDSServerTransactionId) return false
                if (acsTransactionId != other.acsTransactionId) return false
                if (messageVersion != other.messageVersion) return false
                if (sdkTransactionId != other.sdkTransactionId) return false
                if (acsCounterAtoS != other.acsCounterAtoS) return false
                if (issuerImage != other.issuerImage) return false
                if (paymentSystemImage != other.paymentSystemImage) return false
                if (challengeInfoHeader != other.challengeInfoHeader) return false
                if (challengeInfoLabel != other.challengeInfoLabel) return false
                if (challengeInfoText != other.challengeInfoText) return false
                if (challengeInfoTextIndicator != other.challengeInfoTextIndicator) return false
                if (submitAuthenticationLabel != other.submitAuthenticationLabel) return false
                if (expandInfoLabel != other.expandInfoLabel) return false
                if (expandInfoText != other.expandInfoText) return false
                if (whitelistingInfoText != other.whitelistingInfoText) return false
                if (whyInfoLabel != other.whyInfoLabel) return false
                if (whyInfoText != other.whyInfoText) return false
                return resendInformationLabel == other.resendInformationLabel
            }

            override fun hashCode(): Int {
                var result = threeDSServerTransactionId.hashCode()
                result = 31 * result + acsTransactionId.hashCode()
                result = 31 * result + messageVersion.value.hashCode()
                result = 31 * result + sdkTransactionId.hashCode()
                result = 31 * result + acsCounterAtoS.hashCode()
                result = 31 * result + (issuerImage?.hashCode() ?: 0)
                result = 31 * result + (paymentSystemImage?.hashCode() ?: 0)
                result = 31 * result + (challengeInfoHeader?.hashCode() ?: 0)
                result = 31 * result + (challengeInfoLabel?.hashCode() ?: 0)
                result = 31 * result + (challengeInfoText?.hashCode() ?: 0)
                result = 31 * result + challengeInfoTextIndicator.hashCode()
                result = 31 * result + submitAuthenticationLabel.hashCode()
                result = 31 * result + (expandInfoLabel?.hashCode() ?: 0)
                result = 31 * result + (expandInfoText?.hashCode() ?: 0)
                result = 31 * result + (whitelistingInfoText?.hashCode() ?: 0)
                result = 31 * result + (whyInfoLabel?.hashCode() ?: 0)
                result = 31 * result + (whyInfoText?.hashCode() ?: 0)
                result = 31 * result + (resendInformationLabel?.hashCode() ?: 0)
                return result
            }

            override fun toString(): String =
                Application.IdcilIvg("") + threeDSServerTransactionId +
                    Application.IdcilIvg("") + acsTransactionId +
                    Application.IdcilIvg("") + messageVersion +
                    Application.IdcilIvg("") + sdkTransactionId +
                    Application.IdcilIvg("") + acsCounterAtoS +
                    Application.IdcilIvg("") + issuerImage +
                    Application.IdcilIvg("") + paymentSystemImage +
                    Application.IdcilIvg("") + challengeInfoHeader +
                    Application.IdcilIvg("") + challengeInfoLabel +
                    Application.IdcilIvg("") + challengeInfoText +
                    Application.IdcilIvg("") + challengeInfoTextIndicator +
                    Application.IdcilIvg("") + submitAuthenticationLabel +
                    Application.IdcilIvg("") + expandInfoLabel +
                    Application.IdcilIvg("") + expandInfoText +
                    Application.IdcilIvg("") + whitelistingInfoText +
                    Application.IdcilIvg("") + whyInfoLabel +
                    Application.IdcilIvg("") + whyInfoText +
                    Application.IdcilIvg("") + resendInformationLabel +
                    ")"
        }

        /**
         * Out Of Bound authentication, where authentication takes place in another device (e.g. Banking App)
         */
        data class OutOfBoundChallenge(
            /**
             * Identifies the 3-D Secure Server-generated unique identifier for a single transaction
             * attempt.
             */
            override val threeDSServerTransactionId: String,

            /**
             * Identifies the Access Control Server (ACS) -generated unique identifier
             */
            override val acsTransactionId: String,

            /**
             * Message version of the request
             */
            override val messageVersion: MessageVersion,

            /**
             * Universally unique transaction identifier assigned by the SDK to identify a single transaction.
             */
            override val sdkTransactionId: UUID,

            /**
             * Indicates the number of times this CReq message has been resent to the ACS by the SDK
             */
            override val acsCounterAtoS: Int,

            /**
             * Issuer Image provide by ACS
             */
            override val issuerImage: ChallengeImageUrls?,

            /**
             * Payment System Image provide by ACS
             */
            override val paymentSystemImage: ChallengeImageUrls?,

            /**
             * Challenge info header when provided (from SDK or ACS)
             */
            override val challengeInfoHeader: String?,

            /**
             * Challenge info label when provided (from SDK or ACS)
             */
            override val challengeInfoLabel: String?,

            /**
             * Challenge info text when provided by ACS
             */
            override val challengeInfoText: String?,

            /**
             * If the challenge will present text entry field on the Challenge UI
             */
            override val challengeInfoTextIndicator: Boolean,

            override val expandInfoLabel: String?,

            override val expandInfoText: String?,

            override val whitelistingInfoText: String?,

            override val whyInfoLabel: String?,

            override val whyInfoText: String?,

            /**
             * Label for the button to continue the authentication.
             */
            val oobContinueLabel: String,

            /**
             * Out of Band additional OOB Payment Authentication information to display in the UI.
             */
            val challengeAdditionalInfo: String?,

            /**
             * If the SDK will instruct the ACS to automatically continue after the OOB challenge completion.
             */
            val autoContinueEnabled: Boolean
        ) : NativeUiChallenge() {

            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is OutOfBoundChallenge) return false

                if (threeDSServerTransactionId != other.threeDSServerTransactionId) return false
                if (acsTransactionId != other.acsTransactionId) return false
                if (messageVersion != other.messageVersion) return false
                if (sdkTransactionId != other.sdkTransactionId) return false
                if (acsCounterAtoS != other.acsCounterAtoS) return false
                if (issuerImage != other.issuerImage) return false
                if (paymentSystemImage != other.paymentSystemImage) return false
                if (challengeInfoHeader != other.challengeInfoHeader) return false
                if (challengeInfoLabel != other.challengeInfoLabel) return false
                if (challengeInfoText != other.challengeInfoText) return false
                if (challengeInfoTextIndicator != other.challengeInfoTextIndicator) return false
                if (expandInfoLabel != other.expandInfoLabel) return false
                if (expandInfoText != other.expandInfoText) return false
                if (whitelistingInfoText != other.whitelistingInfoText) return false
                if (whyInfoLabel != other.whyInfoLabel) return false
                if (whyInfoText != other.whyInfoText) return false
                if (oobContinueLabel != other.oobContinueLabel) return false
                if (challengeAdditionalInfo != other.challengeAdditionalInfo) return false
                return autoContinueEnabled == other.autoContinueEnabled
            }

            override fun hashCode(): Int {
                var result = threeDSServerTransactionId.hashCode()
                result = 31 * result + acsTransactionId.hashCode()
                result = 31 * result + messageVersion.value.hashCode()
                result = 31 * result + sdkTransactionId.hashCode()
                result = 31 * result + acsCounterAtoS.hashCode()
                result = 31 * result + (issuerImage?.hashCode() ?: 0)
                result = 31 * result + (paymentSystemImage?.hashCode() ?: 0)
                result = 31 * result + (challengeInfoHeader?.hashCode() ?: 0)
                result = 31 * result + (challengeInfoLabel?.hashCode() ?: 0)
                result = 31 * result + (challengeInfoText?.hashCode() ?: 0)
                result = 31 * result + challengeInfoTextIndicator.hashCode()
                result = 31 * result + (expandInfoLabel?.hashCode() ?: 0)
                result = 31 * result + (expandInfoText?.hashCode() ?: 0)
                result = 31 * result + (whitelistingInfoText?.hashCode() ?: 0)
                result = 31 * result + (whyInfoLabel?.hashCode() ?: 0)
                result = 31 * result + (whyInfoText?.hashCode() ?: 0)
                result = 31 * result + (oobContinueLabel.hashCode())
                result = 31 * result + (challengeAdditionalInfo?.hashCode() ?: 0)
                result = 31 * result + (if (autoContinueEnabled) 1 else 0)
                return result
            }

            override fun toString(): String {
                return Application.IdcilIvg("") + threeDSServerTransactionId +
                    Application.IdcilIvg("") + acsTransactionId +
                    Application.IdcilIvg("") + messageVersion +
                    Application.IdcilIvg("") + sdkTransactionId +
                    Application.IdcilIvg("") + acsCounterAtoS +
                    Application.IdcilIvg("") + issuerImage +
                    Application.IdcilIvg("") + paymentSystemImage +
                    Application.IdcilIvg("") + challengeInfoHeader +
                    Application.IdcilIvg("") + challengeInfoLabel +
                    Application.IdcilIvg("") + challengeInfoText +
                    Application.IdcilIvg("") + challengeInfoTextIndicator +
                    Application.IdcilIvg("") + expandInfoLabel +
                    Application.IdcilIvg("") + expandInfoText +
                    Application.IdcilIvg("") + whitelistingInfoText +
                    Application.IdcilIvg("") + whyInfoLabel +
                    Application.IdcilIvg("") + whyInfoText +
                    Application.IdcilIvg("") + oobContinueLabel +
                    Application.IdcilIvg("") + challengeAdditionalInfo +
                    Application.IdcilIvg("") + autoContinueEnabled +
                    ")"
            }
        }

        /**
         * Select challenge information containing for example the list of select challenges and other
         * specifics for the select challenge
         */
        data class SelectChallenge(

            /**
             * Identifies the 3-D Secure Server-generated unique identifier for a single transaction
             * attempt.
             */
            override val threeDSServerTransactionId: String,

            /**
             * Identifies the Access Control Server (ACS) -generated unique identifier
             */
            override val acsTransactionId: String,

            /**
             * Message version of the request
             */
            override val messageVersion: MessageVersion,

            /**
             * Universally unique transaction identifier assigned by the SDK to identify a single transaction.
             */
            override val sdkTransactionId: UUID,

            /**
             * Indicates the number of times this CReq message has been resent to the ACS by the SDK
             */
            override val acsCounterAtoS: Int,

            /**
             * Issuer Image provide by ACS
             */
            override val issuerImage: ChallengeImageUrls?,

            /**
             * Payment System Image provide by ACS
             */
            override val paymentSystemImage: ChallengeImageUrls?,

            /**
             * Challenge info header when provided (from SDK or ACS)
             */
            override val challengeInfoHeader: String?,

            /**
             * Challenge info label when provided (from SDK or ACS)
             */
            override val challengeInfoLabel: String?,

            /**
             * Challenge info text when provided by ACS
             */
            override val challengeInfoText: String?,

            /**
             * If the challenge will present text entry field on the Challenge UI
             */
            override val challengeInfoTextIndicator: Boolean,

            /**
             * Label for Submit Authentication button
             */
            val submitAuthenticationLabel: String,

            override val expandInfoLabel: String?,

            override val expandInfoText: String?,

            override val whitelistingInfoText: String?,

            override val whyInfoLabel: String?,

            override val whyInfoText: String?,

            /**
             * Select challenge information available options
             */
            val challengeSelectInformation: List<ChallengeSelectInfo>,

            /**
             * Boolean indication that the select challenge is multiselect
             */
            val multiSelectChallenge: Boolean

        ) : NativeUiChallenge() {

            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is SelectChallenge) return false

                if (threeDSServerTransactionId != other.threeDSServerTransactionId) return false
                if (acsTransactionId != other.acsTransactionId) return false
                if (messageVersion != other.messageVersion) return false
                if (sdkTransactionId != other.sdkTransactionId) return false
                if (acsCounterAtoS != other.acsCounterAtoS) return false
                if (issuerImage != other.issuerImage) return false
                if (paymentSystemImage != other.paymentSystemImage) return false
                if (challengeInfoHeader != other.challengeInfoHeader) return false
                if (challengeInfoLabel != other.challengeInfoLabel) return false
                if (challengeInfoText != other.challengeInfoText) return false
                if (challengeInfoTextIndicator != other.challengeInfoTextIndicator) return false
                if (submitAuthenticationLabel != other.submitAuthenticationLabel) return false
                if (expandInfoLabel != other.expandInfoLabel) return false
                if (expandInfoText != other.expandInfoText) return false
                if (whitelistingInfoText != other.whitelistingInfoText) return false
                if (whyInfoLabel != other.whyInfoLabel) return false
                if (whyInfoText != other.whyInfoText) return false
                if (challengeSelectInformation != other.challengeSelectInformation) return false
                return multiSelectChallenge == other.multiSelectChallenge
            }

            override fun hashCode(): Int {
                var result = threeDSServerTransactionId.hashCode()
                result = 31 * result + acsTransactionId.hashCode()
                result = 31 * result + messageVersion.value.hashCode()
                result = 31 * result + sdkTransactionId.hashCode()
                result = 31 * result + acsCounterAtoS.hashCode()
                result = 31 * result + (issuerImage?.hashCode() ?: 0)
                result = 31 * result + (paymentSystemImage?.hashCode() ?: 0)
                result = 31 * result + (challengeInfoHeader?.hashCode() ?: 0)
                result = 31 * result + (challengeInfoLabel?.hashCode() ?: 0)
                result = 31 * result + (challengeInfoText?.hashCode() ?: 0)
                result = 31 * result + challengeInfoTextIndicator.hashCode()
                result = 31 * result + submitAuthenticationLabel.hashCode()
                result = 31 * result + (expandInfoLabel?.hashCode() ?: 0)
                result = 31 * result + (expandInfoText?.hashCode() ?: 0)
                result = 31 * result + (whitelistingInfoText?.hashCode() ?: 0)
                result = 31 * result + (whyInfoLabel?.hashCode() ?: 0)
                result = 31 * result + (whyInfoText?.hashCode() ?: 0)
                result = 31 * result + (challengeSelectInformation.hashCode())
                result = 31 * result + (if (multiSelectChallenge) 1 else 0)
                return result
            }

            override fun toString(): String {
                return Application.IdcilIvg("") + threeDSServerTransactionId +
                    Application.IdcilIvg("") + acsTransactionId +
                    Application.IdcilIvg("") + messageVersion +
                    Application.IdcilIvg("") + sdkTransactionId +
                    Application.IdcilIvg("") + acsCounterAtoS +
                    Application.IdcilIvg("") + issuerImage +
                    Application.IdcilIvg("") + paymentSystemImage +
                    Application.IdcilIvg("") + challengeInfoHeader +
                    Application.IdcilIvg("") + challengeInfoLabel +
                    Application.IdcilIvg("") + challengeInfoText +
                    Application.IdcilIvg("") + challengeInfoTextIndicator +
                    Application.IdcilIvg("") + submitAuthenticationLabel +
                    Application.IdcilIvg("") + expandInfoLabel +
                    Application.IdcilIvg("") + expandInfoText +
                    Application.IdcilIvg("") + whitelistingInfoText +
                    Application.IdcilIvg("") + whyInfoLabel +
                    Application.IdcilIvg("") + whyInfoText +
                    Application.IdcilIvg("") + challengeSelectInformation +
                    Application.IdcilIvg("") + multiSelectChallenge +
                    ")"
            }
        }
    }
}
