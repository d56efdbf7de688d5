/*
 * Token types for installations: a nullable token holder and an async fetch contract.
 */
package fis

import com.google.android.gms.tasks.Task

class InstallationToken(@JvmField val token: String?)

// Gives the auth token of this app installation.
fun interface InstallationsClient : InstallationsApi {
    fun fetchToken(): Task<InstallationToken>
}
