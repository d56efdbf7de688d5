/*
 * Maps null or empty strings to null and leaves others unchanged.
 */
package certs

object Texts {
    @JvmStatic
    fun emptyToNull(value: String?): String? = if (value.isNullOrEmpty()) null else value
}
