/*
 * Argument checks that throw on null or empty input and otherwise return the value.
 */
package authutil

object Require {
    @JvmStatic
    fun <T> notNull(value: T?): T = value ?: throw NullPointerException()

    @JvmStatic
    fun notEmpty(value: String?): String {
        if (value.isNullOrEmpty()) throw IllegalArgumentException("Given String is empty or null")
        return value
    }
}
