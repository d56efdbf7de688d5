/*
 * Concatenates three strings; a null part appears as the text null.
 */
package text

object Joiner {
    @JvmStatic
    fun join(a: String?, b: String?, c: String?): String = a + b + c
}
