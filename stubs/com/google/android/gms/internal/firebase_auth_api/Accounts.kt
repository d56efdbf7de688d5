// Stand-in for the sign-in service's client models (requests, replies, users, tokens, the
// signed-in state) and for its backend, which answers update requests from the request itself.
package com.google.android.gms.internal.firebase_auth_api

import app.plugins.ServiceHandler
import text.StatusParser

// Gets a backend reply, or a failure message.
interface ResponseCallback {
    fun onResponse(response: Response)

    fun onFailure(message: String)
}

// A backend reply.
interface Response

// A list holder.
class ListHolder {
    @JvmField val values: MutableList<Any?> = ArrayList()
}

// Update reply: providers, id token, refresh token, seconds to expiry.
class UpdateReply : Response {
    @JvmField var providers: ListHolder? = null
    @JvmField var idToken: String? = null
    @JvmField var refreshToken: String? = null
    @JvmField var expiresIn = 0L
}

// Lookup reply.
class LookupReply : Response {
    @JvmField val users = ListHolder()
}

class AccountUser {
    @JvmField var email: String? = null
    @JvmField var displayName: String? = null
    @JvmField var photoUrl: String? = null
    @JvmField var providers = ListHolder()
    @JvmField var passkeys = Passkeys.EMPTY
}

class UpdateRequest(@JvmField val type: Int) {
    @JvmField var idToken: String? = null
    @JvmField var displayName: String? = null
    @JvmField var email: String? = null
    @JvmField var password: String? = null
    @JvmField var photoUrl: String? = null
    @JvmField val deleteAttributes = ListHolder()
    @JvmField val deleteProviders = ListHolder()
}

class SecureToken(@JvmField val refreshToken: String?, @JvmField val idToken: String?, @JvmField val expiresIn: Long?, @JvmField val tokenType: String?)

object Passkeys {
    @JvmField val EMPTY: List<Any?> = emptyList()
}

// Signed-in state, built from the app's components: the token and user, or the last failure.
class SignedInState(@JvmField val components: List<Any?>) {
    @JvmField var token: SecureToken? = null
    @JvmField var user: AccountUser? = null
    @JvmField var failure: StatusParser.Status? = null

    fun update(token: SecureToken, user: AccountUser) {
        this.token = token
        this.user = user
    }

    fun fail(status: StatusParser.Status) {
        failure = status
    }
}

// A callback that knows its backend.
interface BackendCallback : ResponseCallback {
    val backend: AuthBackend
}

// The sign-in backend.
class AuthBackend {
    companion object {
        // Answers the request with the user's providers less those it deletes, and hands the
        // reply to a type-3 handler.
        @JvmStatic
        fun updateAccount(client: SignedInState, callback: ResponseCallback, user: AccountUser, token: SecureToken, request: UpdateRequest, backend: AuthBackend) {
            val reply = UpdateReply()
            reply.providers = ListHolder().apply { values.addAll(user.providers.values - request.deleteProviders.values.toSet()) }
            ServiceHandler(client, callback, user, token, request, backend).onResponse(reply)
        }
    }
}
