/*
 * Name-based backend lookup, writable as a lambda.
 */
package backends

// Gives the backend registered under a name, or null.
fun interface BackendRegistry {
    fun get(name: String): Any?
}
