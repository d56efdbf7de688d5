/*
 * A single-method supplier of any value, writable as a lambda.
 */
package binding

fun interface BoundProvider {
    fun get(): Any?
}
