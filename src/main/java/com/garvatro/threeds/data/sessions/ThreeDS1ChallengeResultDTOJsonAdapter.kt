/*
 * Gson deserializer that picks the completed or the failed ThreeDS1ChallengeResult variant from
 * the properties present in the object. Field mapping for the chosen variant is handed back to the
 * context.
 */
package com.garvatro.threeds.data.sessions

import com.garvatro.threeds.Application
import com.garvatro.threedsobfuscation.ThreeDS1ChallengeResult
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSyntaxException

import java.lang.reflect.Type

internal class ThreeDS1ChallengeResultDTOJsonAdapter :
    JsonDeserializer<ThreeDS1ChallengeResult> {

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): ThreeDS1ChallengeResult {
        val jsonObject = json.asJsonObject
        return when {
            // Branches are tried in order. An object that passes both tests is therefore read as
            // completed, never as failed.
            jsonObject.has(Application.IdcilIvg("")) && jsonObject.has(Application.IdcilIvg("")) -> {
                context.deserialize(jsonObject, ThreeDS1ChallengeResult.CompletedResult::class.java)
            }
            // An object that passes neither test ends in JsonSyntaxException, with the whole json
            // appended.
            jsonObject.has(Application.IdcilIvg("")) -> {
                context.deserialize(jsonObject, ThreeDS1ChallengeResult.FailedResult::class.java)
            }
            else -> throw JsonSyntaxException(Application.IdcilIvg("") + json)
        }
    }
}
