/*
 * Gives each environment the base URL of its sessions server, read from a Java system property.
 */
package com.garvatro.threeds

/**
 * The sessions server an SDK instance talks to. Each base URL is read from its own Java system
 * property, so a run can point it at any server.
 */
enum class Environment(private val property: String) {
    SANDBOX("threeds.sandbox.url"),
    PRODUCTION("threeds.production.url");

    val baseUrl: String
        get() = System.getProperty(property, "http://localhost:8080").trimEnd('/')
}
