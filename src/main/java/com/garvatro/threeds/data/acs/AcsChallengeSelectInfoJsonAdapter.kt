/*
 * Gson adapter that writes a ChallengeSelectInfo as a one-property JSON object, with its name as
 * the key, and reads such an object back.
 */
package com.garvatro.threeds.data.acs

import com.garvatro.threeds.Application
import com.garvatro.threeds.domain.model.ChallengeSelectInfo
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

/**
 * Converts [ChallengeSelectInfo] to and from a JSON object holding a single property.
 */
internal class AcsChallengeSelectInfoJsonAdapter : JsonSerializer<ChallengeSelectInfo>,
    JsonDeserializer<ChallengeSelectInfo> {

    override fun serialize(
        src: ChallengeSelectInfo,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement {
        val jsonObject = JsonObject()
        // For example, name a with value b becomes {"a": b}.
        jsonObject.addProperty(src.name, src.value)
        return jsonObject
    }

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): ChallengeSelectInfo? {
        val jsonObject = json.asJsonObject
        // More than one property is rejected. An empty object passes this check, and firstOrNull
        // then makes the method return null instead of throwing.
        if (jsonObject.size() > 1) {
            throw JsonParseException(Application.IdcilIvg("") + jsonObject.size())
        }

        // The value is read with asString, so a nested object value throws instead of being
        // stored.
        return jsonObject.entrySet().firstOrNull()?.let { challengeInfo ->
            ChallengeSelectInfo(challengeInfo.key, challengeInfo.value.asString)
        }
    }
}
