/*
 * A unique sentinel object, compared by identity, that stands for null.
 */
package flowinternal

object Markers {
    // Stands for a null value in a state holder.
    @JvmField val NULL = Any()
}
