/*
 * Two no-argument value sources. ValueProvider is a fun interface, so a lambda can implement it.
 */
package injection

fun interface ValueProvider {
    fun get(): Any?
}

interface ValueFactory {
    fun get(): Any?
}
