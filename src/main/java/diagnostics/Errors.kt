/*
 * Throws IllegalStateException whose message is prefix followed by name.
 */
package diagnostics

object Errors {
    @JvmStatic
    fun raise(name: String, prefix: String) {
        throw IllegalStateException(prefix + name)
    }
}
