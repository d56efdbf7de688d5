/*
 * Throws IllegalArgumentException whose message is prefix followed by the file's path.
 */
package fileerrors

import java.io.File

object FileErrors {
    @JvmStatic
    fun raise(file: File, prefix: String) {
        throw IllegalArgumentException(prefix + file)
    }
}
