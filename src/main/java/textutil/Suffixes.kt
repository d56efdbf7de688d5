/*
 * Concatenates two strings, writing null for a null part.
 */
package textutil

object Suffixes {
    @JvmStatic
    fun append(a: String?, b: String?): String = a + b
}
