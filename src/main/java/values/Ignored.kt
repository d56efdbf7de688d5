/*
 * Takes a value and does nothing with it, so a result can be discarded explicitly.
 */
package values

object Ignored {
    @JvmStatic
    fun consume(value: Any?) {
    }
}
