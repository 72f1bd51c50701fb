package com.garvatro.threeds.standalone.models

/**
 * Directory Server data class.
 */
data class DirectoryServerData(
    var directoryServerID: String,
    var directoryServerPublicKey: String,
    var directoryServerRootCertificates: List<String>
)
