/*
 * Throws IllegalArgumentException, with no message, when a condition is false.
 */
package checks

object Args {
    @JvmStatic
    fun require(condition: Boolean) {
        if (!condition) throw IllegalArgumentException()
    }
}
