package com.garvatro.threeds.standalone.models

/**
 * Config parameters data class.
 */
data class ConfigParameters(
    var directoryServerData: DirectoryServerData,
    var messageVersion: String,
    var scheme: String
)
