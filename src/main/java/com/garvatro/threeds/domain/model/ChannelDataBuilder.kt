/*
 * Assembles a ChannelData from an Encryptor, a public key JWK and authentication parameters, each
 * set through a chained with-call that stores it in a nullable field. Build requires all three,
 * serialises the data source's channel info with Gson, encrypts it and copies the parameter fields
 * into the result. A successful build clears all three fields, so every build needs them set
 * again.
 */
package com.garvatro.threeds.domain.model

import com.garvatro.threeds.Application
import com.garvatro.threedsobfuscation.ChannelData
import com.garvatro.threedsobfuscation.DataSource
import com.garvatro.threedsobfuscation.Encryptor
import com.garvatro.threedsobfuscation.InvalidInputException
import com.google.gson.Gson
import kotlin.reflect.KMutableProperty1

internal class ChannelDataBuilder(
    private val dataSource: DataSource,
    private val gson: Gson
) {

    private var encryptor: Encryptor? = null

    private var publicKeyJwk: String? = null

    private var authenticationParameters: AuthenticationChannelParameters? = null

    fun withEncryptor(encryptor: Encryptor) = apply {
        this.encryptor = encryptor
    }

    fun withPublicKeyJWK(publicKey: String) = apply {
        this.publicKeyJwk = publicKey
    }

    fun withAuthenticationParameters(authenticationParameters: AuthenticationChannelParameters) = apply {
        this.authenticationParameters = authenticationParameters
    }

    /**
     * A missing input fails in checkNotNull with IllegalStateException before anything is
     * encrypted, and the fields are then left as they were.
     */
    @Throws(InvalidInputException::class)
    fun build(): ChannelData {
        val encryptor = requireValue(ChannelDataBuilder::encryptor)
        val publicKeyJwk = requireValue(ChannelDataBuilder::publicKeyJwk)
        val authenticationParams = requireValue(ChannelDataBuilder::authenticationParameters)
        // Serialised on each build, so the encrypted channel info reflects the data source's
        // current value.
        val channelInfo = gson.toJson(dataSource.channelInfo)
        val encryptedChannelInfo = encryptor.encrypt(channelInfo)
        val channelData = ChannelData(
            authenticationParams.sdkAppId,
            authenticationParams.maxTimeoutMinutes,
            publicKeyJwk,
            authenticationParams.sdkReferenceNumber,
            encryptedChannelInfo,
            authenticationParams.transactionId,
            authenticationParams.sdkInterfaceType,
            authenticationParams.sdkUiElements
        )
        // The builder is reset after each build
        this.encryptor = null
        this.publicKeyJwk = null
        this.authenticationParameters = null
        return channelData
    }

    /**
     * Reads the given property through reflection; the failure message includes that property's
     * name.
     */
    fun <T : Any> requireValue(property: KMutableProperty1<ChannelDataBuilder, T?>): T =
        checkNotNull(property.get(this)) {
            Application.IdcilIvg("") + property.name + Application.IdcilIvg("")
        }
}
