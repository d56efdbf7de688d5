/*
 * Throwing helpers: one raises UnsupportedOperationException, the other a NullPointerException
 * with the given message.
 */
package guards

object Unsupported {
    @JvmStatic
    fun unsupported() {
        throw UnsupportedOperationException()
    }

    @JvmStatic
    fun nullPointer(message: String) {
        throw NullPointerException(message)
    }
}
