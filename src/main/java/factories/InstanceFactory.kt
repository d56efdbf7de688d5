/*
 * A supplier interface giving one value, possibly null, per call.
 */
package factories

interface InstanceFactory {
    fun get(): Any?
}
