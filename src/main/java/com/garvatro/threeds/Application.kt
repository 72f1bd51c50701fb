/*
 * Three static string functions that each return their argument unchanged, so a message built with
 * them is exactly the text the caller passes in.
 */
package com.garvatro.threeds

/**
 * The string protector's entry points. The texts of this build are hidden: each call returns
 * its argument as it is.
 */
object Application {

    @JvmStatic
    fun IdcilIvg(value: String): String = value

    @JvmStatic
    fun decryptString(value: String): String = value

    @JvmStatic
    fun decodeString(value: String): String = value
}
