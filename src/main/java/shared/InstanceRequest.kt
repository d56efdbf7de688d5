/*
 * Receives the token produced for a request; a lambda can implement it.
 */
package shared

fun interface InstanceRequest {
    fun onToken(token: String)
}
