/*
 * Turns a PIN into the lowercase hex string of its SHA-256 digest.
 */
package com.drabevo.ingenico.android.home.utils

import java.security.MessageDigest

object HashUtils {
    fun hashPin(pin: String): String {
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest(pin.toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
