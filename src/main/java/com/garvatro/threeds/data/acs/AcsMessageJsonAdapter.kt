/*
 * Gson deserializer that reads one type property from an ACS message object and then decodes the
 * whole object as the matching request, response or result class. Only the reading direction is
 * handled here.
 */
package com.garvatro.threeds.data.acs

import com.garvatro.threeds.Application
import com.garvatro.threedsobfuscation.AcsMessage
import com.garvatro.threedsobfuscation.AcsRequestMessage
import com.garvatro.threedsobfuscation.AcsResponseMessage
import com.garvatro.threedsobfuscation.AcsResultMessage
import com.garvatro.threedsobfuscation.MessageParseException
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import java.lang.reflect.Type

internal class AcsMessageJsonAdapter : JsonDeserializer<AcsMessage> {

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): AcsMessage {
        val jsonObject: JsonObject = json.asJsonObject
        // A missing type property fails with MessageParseException before any conversion.
        val messageType: JsonElement = jsonObject.get(Application.IdcilIvg(""))
            ?: throw MessageParseException(Application.IdcilIvg(""))
        // Converting through the context applies any enum mapping registered with Gson. Gson's
        // default enum handling yields null for an unknown name, and the else branch below catches
        // that.
        val parsedMessageType: AcsMessageType? = context.deserialize<AcsMessageType>(
            messageType, AcsMessageType::class.java
        )
        return when (parsedMessageType) {
            AcsMessageType.REQUEST -> {
                // The full json is passed on, not only the type property, so the subclass is built
                // from every property.
                context.deserialize(json, AcsRequestMessage::class.java)
            }
            AcsMessageType.RESPONSE -> {
                context.deserialize(json, AcsResponseMessage::class.java)
            }
            AcsMessageType.RESULT -> {
                context.deserialize(json, AcsResultMessage::class.java)
            }
            else -> {
                // The raw type element is appended to the error text.
                throw MessageParseException(Application.IdcilIvg("") + messageType)
            }
        }
    }
}
