/*
 * Throwing helpers: each always throws the named exception with the given message and never
 * returns normally.
 */
package core

import java.io.IOException

object Fail {
    @JvmStatic
    fun illegalArgument(message: String) {
        throw IllegalArgumentException(message)
    }

    @JvmStatic
    fun illegalState(message: String) {
        throw IllegalStateException(message)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun ioError(message: String) {
        throw IOException(message)
    }
}
