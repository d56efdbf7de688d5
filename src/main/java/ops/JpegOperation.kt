/*
 * Holds a list of quirks given at construction.
 */
package ops

class JpegOperation(@JvmField val quirks: List<Any>)
