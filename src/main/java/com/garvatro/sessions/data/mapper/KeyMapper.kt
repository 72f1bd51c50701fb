/*
 * Turns a Base64 public key sent by the server into a Java PublicKey.
 */
package com.garvatro.sessions.data.mapper

import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

class KeyMapper {

    /** Reads a Base64 X.509 SubjectPublicKeyInfo, of an RSA or an EC key. */
    fun toPublicKey(raw: String): PublicKey {
        // The MIME decoder skips characters outside the Base64 alphabet, so a key wrapped over
        // several lines decodes like a single-line one.
        val spec = X509EncodedKeySpec(Base64.getMimeDecoder().decode(raw))
        return try {
            // RSA is tried first, and any failure falls back to EC; if EC also fails, its
            // exception goes to the caller.
            KeyFactory.getInstance("RSA").generatePublic(spec)
        } catch (exception: Exception) {
            KeyFactory.getInstance("EC").generatePublic(spec)
        }
    }
}
