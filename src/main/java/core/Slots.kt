/*
 * A mutable holder of six nullable, untyped fields, all starting null.
 */
package core

// Six untyped slots whose roles are set by the code that fills them.
class Slots {
    @JvmField var first: Any? = null
    @JvmField var second: Any? = null
    @JvmField var third: Any? = null
    @JvmField var fourth: Any? = null
    @JvmField var fifth: Any? = null
    @JvmField var sixth: Any? = null
}
