/*
 * A fun interface, so a lambda can serve as the provider.
 */
package lazyproviders

// Hands out a component when asked; the caller decides how it is made.
fun interface ComponentProvider {
    fun get(): Any?
}
