/*
 * Wraps a supplier in Kotlin's default synchronized lazy, so it runs once unless it throws.
 */
package lazyinit

// Computes the supplier's value on first read and keeps it.
class LazyValue(supplier: () -> Any?) {
    val value by lazy(supplier)
}
