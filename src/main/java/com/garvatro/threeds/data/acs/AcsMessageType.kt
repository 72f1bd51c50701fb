/*
 * Names the three ACS message kinds; Gson writes and reads each one as its protocol messageType
 * string.
 */
package com.garvatro.threeds.data.acs

import com.google.gson.annotations.SerializedName

enum class AcsMessageType {
    @SerializedName("CReq") REQUEST,
    @SerializedName("CRes") RESPONSE,
    @SerializedName("Erro") RESULT
}
