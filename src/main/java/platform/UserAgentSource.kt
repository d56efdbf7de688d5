/*
 * Supplies a user-agent string on demand; a lambda can implement it.
 */
package platform

fun interface UserAgentSource {
    fun userAgent(): String
}
