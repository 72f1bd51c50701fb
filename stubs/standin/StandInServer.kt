// Stand-in (not a real service) for the three servers the SDK talks to and that can't be had
// here: the sessions server, the card scheme's directory server (DS) and the issuer's access
// control server (ACS). One small HTTP server on this machine's loopback address; it makes its
// DS key, DS root certificate and ACS keys at start and does the protocols' real work.
package standin

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.nimbusds.jose.EncryptionMethod
import com.nimbusds.jose.JWEAlgorithm
import com.nimbusds.jose.JWEHeader
import com.nimbusds.jose.JWEObject
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.JWSObject
import com.nimbusds.jose.Payload
import com.nimbusds.jose.crypto.DirectDecrypter
import com.nimbusds.jose.crypto.DirectEncrypter
import com.nimbusds.jose.crypto.RSADecrypter
import com.nimbusds.jose.crypto.RSASSASigner
import com.nimbusds.jose.crypto.impl.ConcatKDF
import com.nimbusds.jose.crypto.impl.ECDH
import com.nimbusds.jose.jwk.Curve
import com.nimbusds.jose.jwk.ECKey
import com.nimbusds.jose.jwk.RSAKey
import com.nimbusds.jose.jwk.gen.ECKeyGenerator
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.SecretKey
import javax.imageio.ImageIO

class StandInServer(port: Int = 0) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val gson = Gson()
    private val random = SecureRandom()
    private val dsKey: RSAKey = RSAKeyGenerator(2048).keyID(DS_ID).generate()
    private val dsCertificate = JcaX509v3CertificateBuilder(
        X500Name("CN=Stand-in DS"), BigInteger.ONE, Date(), Date(System.currentTimeMillis() + 86_400_000L * 365),
        X500Name("CN=Stand-in DS"), dsKey.toPublicKey(),
    ).build(JcaContentSignerBuilder("SHA256withRSA").build(dsKey.toPrivateKey()))
        .let { JcaX509CertificateConverter().getCertificate(it) }
    private val sessions = ConcurrentHashMap<String, Session>()
    private val transactions = ConcurrentHashMap<String, Transaction>()

    val baseUrl: String
        get() = "http://${server.address.address.hostAddress}:${server.address.port}"

    private class Session(val id: String, val secret: String, val scheme: String, val challenge: String, val otp: String)

    private class Transaction(
        val id: String, val challenge: String, val otp: String, val key: SecretKey,
        val threeDSServerTransID: String, var attempts: Int = 0, var counter: Int = 0,
        @Volatile var approved: Boolean = false, @Volatile var garble: Boolean = false,
    )

    fun start() = apply {
        server.createContext("/") { exchange ->
            try {
                val (status, body) = route(exchange)
                val bytes = if (body is ByteArray) body else body.toString().toByteArray()
                exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            } catch (exception: Exception) {
                exchange.sendResponseHeaders(500, -1)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun route(exchange: HttpExchange): Pair<Int, Any> {
        val path = exchange.requestURI.path.trim('/').split('/')
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val post = exchange.requestMethod == "POST"
        return when {
            post && path == listOf("sessions") -> createSession(json(body))
            path[0] == "sessions" && path.size >= 2 -> {
                val session = sessions[path[1]] ?: return 404 to ""
                if (exchange.requestHeaders.getFirst("Authorization") != "Bearer ${session.secret}") return 401 to ""
                when {
                    path.size == 2 -> 200 to gson.toJson(dsData() + mapOf("scheme" to session.scheme))
                    post && path[2] == "collect-data" -> authenticate(session.challenge, session.otp, json(body))
                    else -> 404 to ""
                }
            }
            path == listOf("ds") -> 200 to gson.toJson(dsData())
            post && path == listOf("ds", "authentications") -> json(body).let { request ->
                val challenge = request["challenge"] as? String ?: "text"
                // A real DS request has no challenge field. Here the caller picks the flow, and
                // otpFor makes the expected entry.
                authenticate(challenge, otpFor(challenge), request)
            }
            path[0] == "acs" && path.size >= 2 -> {
                val transaction = transactions[path[1]] ?: return 404 to ""
                when {
                    path.size == 2 && post -> 200 to acs(transaction, body)
                    path.getOrNull(2) == "approve" -> 200 to "".also { transaction.approved = true }
                    path.getOrNull(2) == "garble" -> 200 to "".also { transaction.garble = true }
                    else -> 404 to ""
                }
            }
            path[0] == "images" -> 200 to image(path.getOrElse(1) { "" }.hashCode())
            else -> 404 to ""
        }
    }

    private fun createSession(request: Map<String, Any?>): Pair<Int, Any> {
        val challenge = request["challenge"] as? String ?: "text"
        if (challenge !in CHALLENGES) return 400 to ""
        val session = Session(UUID.randomUUID().toString(), UUID.randomUUID().toString(),
            request["scheme"] as? String ?: "visa", challenge, otpFor(challenge))
        sessions[session.id] = session
        return 200 to gson.toJson(mapOf("id" to session.id, "secret" to session.secret, "otp" to session.otp))
    }

    private fun otpFor(challenge: String) = when (challenge) {
        "single_select" -> OPTIONS.keys.random()
        "multi_select" -> OPTIONS.keys.shuffled().take(2).sorted().joinToString(",")
        else -> "%06d".format(random.nextInt(1_000_000))
    }

    private fun dsData() = mapOf(
        "messageVersion" to MESSAGE_VERSION,
        "dsId" to DS_ID,
        "dsPublicKey" to Base64.getEncoder().encodeToString(dsKey.toPublicKey().encoded),
        "dsRootCertificates" to listOf(Base64.getEncoder().encodeToString(dsCertificate.encoded)),
    )

    /** The DS's part: reads the device data, then answers frictionless or with challenge parameters. */
    private fun authenticate(challenge: String, otp: String, request: Map<String, Any?>): Pair<Int, Any> {
        try {
            // The device data is only checked to decrypt and then dropped, so it never changes the
            // outcome. A real DS passes it on for the issuer's risk check.
            JWEObject.parse(request["deviceData"] as String).decrypt(RSADecrypter(dsKey))
        } catch (exception: Exception) {
            return 422 to ""
        }
        // Frictionless is chosen by the challenge value alone and always answers Y.
        if (challenge == "none") return 200 to gson.toJson(mapOf("transStatus" to "Y"))
        val acsKey = ECKeyGenerator(Curve.P_256).generate()
        val sdkKey = ECKey.parse(request["sdkEphemeralPublicKey"].let { it as? String ?: gson.toJson(it) })
        val shared = ECDH.deriveSharedSecret(sdkKey.toECPublicKey(), acsKey.toECPrivateKey(), null)
        val referenceNumber = (request["sdkReferenceNumber"] as String).toByteArray()
        val key = ConcatKDF("SHA-256").deriveKey(
            shared, 256, ConcatKDF.encodeDataWithLength(ByteArray(0)), ConcatKDF.encodeDataWithLength(ByteArray(0)),
            ConcatKDF.encodeDataWithLength(referenceNumber), ConcatKDF.encodeIntData(256), ConcatKDF.encodeNoData(),
        )
        val transaction = Transaction(UUID.randomUUID().toString(), challenge, otp, key, UUID.randomUUID().toString())
        transactions[transaction.id] = transaction
        val content = mapOf(
            "acsURL" to "$baseUrl/acs/${transaction.id}",
            "acsEphemPubKey" to acsKey.toPublicJWK().toJSONObject(),
            "sdkEphemPubKey" to sdkKey.toJSONObject(),
        )
        // Signed with the DS key and named by kid only. In 3-D Secure the ACS signs with its own
        // certificate chain, sent in the x5c header.
        val signed = JWSObject(JWSHeader.Builder(JWSAlgorithm.PS256).keyID(DS_ID).build(), Payload(content))
            .apply { sign(RSASSASigner(dsKey)) }.serialize()
        return 200 to gson.toJson(mapOf(
            "threeDSServerTransID" to transaction.threeDSServerTransID, "acsTransID" to transaction.id,
            "acsRefNumber" to "STAND-IN-ACS", "acsSignedContent" to signed, "otp" to otp,
        ))
    }

    /** The ACS's part: one CReq in, one CRes out, each a JWE with the transaction's key. */
    private fun acs(transaction: Transaction, body: String): String {
        if (body.startsWith("{")) return "{}"
        val request = try {
            json(JWEObject.parse(body).apply { decrypt(DirectDecrypter(transaction.key)) }.payload.toString())
        } catch (exception: Exception) {
            return gson.toJson(mapOf("messageType" to "Erro", "" to "Erro", "acsTransID" to transaction.id,
                "errorCode" to "302", "errorComponent" to "A", "errorDescription" to "CReq could not be decrypted",
                "errorMessageType" to "CReq"))
        }
        val completion = when {
            request["challengeCancel"] != null -> "N"
            request["resendChallenge"] == "Y" -> null
            // Out-of-band completes only after a request to the approve path, in place of the
            // approval a real issuer app gives.
            transaction.challenge == "oob" -> "Y".takeIf { request["oobContinue"] == "Y" && transaction.approved }
            else -> entry(transaction, request)?.let { entry ->
                if (entry == transaction.otp) "Y" else "N".takeIf { ++transaction.attempts >= MAX_ATTEMPTS }
            }
        }
        val response = mutableMapOf<String, Any?>(
            "messageType" to "CRes", "" to "CRes", "messageVersion" to request["messageVersion"],
            "threeDSServerTransID" to transaction.threeDSServerTransID, "acsTransID" to transaction.id,
            "sdkTransID" to request["sdkTransID"], "acsCounterAtoS" to "%03d".format(transaction.counter++),
        )
        if (completion != null) {
            response += mapOf("challengeCompletionInd" to "Y", "transStatus" to completion)
        } else {
            response += screen(transaction)
        }
        // Garbling encrypts with a fresh random key, so the SDK can't decrypt the CRes. A real ACS
        // has no such switch.
        val key = if (transaction.garble) DirectEncrypter(ByteArray(32).also(random::nextBytes)) else DirectEncrypter(transaction.key)
        return JWEObject(JWEHeader.Builder(JWEAlgorithm.DIR, EncryptionMethod.A128CBC_HS256).keyID(transaction.id).build(),
            Payload(gson.toJson(response))).apply { encrypt(key) }.serialize()
    }

    private fun entry(transaction: Transaction, request: Map<String, Any?>): String? = when (transaction.challenge) {
        "html" -> (request["challengeHTMLDataEntry"] as? String)?.let { data ->
            data.split('&').map { it.substringAfter('=') }.firstOrNull() ?: ""
        }
        "multi_select" -> (request["challengeDataEntry"] as? String)?.split(',')?.sorted()?.joinToString(",")
        else -> request["challengeDataEntry"] as? String
    }

    private fun screen(transaction: Transaction): Map<String, Any?> {
        val wrong = transaction.attempts > 0
        val images = mapOf("medium" to "$baseUrl/images/issuer", "high" to "$baseUrl/images/issuer")
        val common = mapOf(
            "challengeCompletionInd" to "N",
            "challengeInfoHeader" to "Confirm your payment",
            "challengeInfoText" to if (wrong) "That was not right. ${MAX_ATTEMPTS - transaction.attempts} tries left." else "Confirm the payment to the merchant.",
            "challengeInfoTextIndicator" to if (wrong) "Y" else "N",
            "whyInfoLabel" to "Why am I asked?", "whyInfoText" to "Your bank checks that it is you.",
            "expandInfoLabel" to "Help", "expandInfoText" to "Call your bank if you need help.",
            "whitelistingInfoText" to "Trust this merchant",
            "issuerImage" to images, "psImage" to images.mapValues { "$baseUrl/images/scheme" },
        )
        return common + when (transaction.challenge) {
            "single_select", "multi_select" -> mapOf(
                "acsUiType" to if (transaction.challenge == "single_select") "02" else "03",
                "challengeInfoLabel" to "Choose", "submitAuthenticationLabel" to "Submit",
                "challengeSelectInfo" to OPTIONS.map { mapOf(it.key to it.value) },
            )
            "oob" -> mapOf("acsUiType" to "04", "oobContinueLabel" to "Continue",
                "challengeAddInfo" to "Approve the payment in your bank app, then continue.")
            "html" -> mapOf("acsUiType" to "05", "acsHTML" to Base64.getUrlEncoder().withoutPadding().encodeToString(
                ("<html><body><form action=\"https://acs.html.challenge/submit\" method=\"get\">" +
                    "<input name=\"code\"/><input type=\"submit\" value=\"Submit\"/></form></body></html>").toByteArray()))
            else -> mapOf("acsUiType" to "01", "challengeInfoLabel" to "Code", "submitAuthenticationLabel" to "Submit",
                "resendInformationLabel" to "Send a new code")
        }
    }

    private fun image(seed: Int): ByteArray {
        val picture = BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB)
        // Issuer and scheme images are plain one-colour PNGs built from the name's hash, not real
        // logos.
        picture.createGraphics().apply { color = java.awt.Color(seed or 0x404040); fillRect(0, 0, 64, 32); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(picture, "png", it) }.toByteArray()
    }

    @Suppress("UNCHECKED_CAST")
    private fun json(body: String): Map<String, Any?> =
        if (body.isBlank()) emptyMap() else gson.fromJson(JsonParser.parseString(body), Map::class.java) as Map<String, Any?>

    companion object {
        const val DS_ID = "A000000003"
        const val MESSAGE_VERSION = "2.2.0"
        const val MAX_ATTEMPTS = 3
        val CHALLENGES = setOf("none", "text", "single_select", "multi_select", "oob", "html")
        val OPTIONS = linkedMapOf("a" to "Mobile ending 12", "b" to "Mobile ending 34", "c" to "Email j***@mail")
    }
}

/** Starts the stand-in on the port given (8080 when none) until the process is stopped. */
fun main(args: Array<String>) {
    val server = StandInServer(args.firstOrNull()?.toInt() ?: 8080).start()
    println("Stand-in sessions server, DS and ACS at ${server.baseUrl}")
}
