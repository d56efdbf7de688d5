/*
 * An immutable pair of seconds and nanoseconds that prints both fields.
 */
package model

// A snapshot version.
class Version(@JvmField val seconds: Long, @JvmField val nanos: Int) {
    override fun toString() = "Version(seconds=$seconds, nanos=$nanos)"
}
