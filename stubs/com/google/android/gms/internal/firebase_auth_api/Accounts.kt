// Stand-in for the sign-in service's client models (requests, replies, users, tokens, the
// signed-in state) and for its backend, which answers update requests from the request itself.
package com.google.android.gms.internal.firebase_auth_api

import app.plugins.ServiceHandler
import text.StatusParser

// Gets a backend reply, or a failure message.
interface q0_2 {
    fun m(o: j0_2)

    fun zza_3(s: String)
}

// A backend reply.
interface j0_2

// A list holder.
class m1_2 {
    @JvmField val a: MutableList<Any?> = ArrayList()
}

// Update reply: b providers, c id token, d refresh token, e seconds to expiry.
class a2_2 : j0_2 {
    @JvmField var b: m1_2? = null
    @JvmField var c: String? = null
    @JvmField var d: String? = null
    @JvmField var e = 0L
}

// Lookup reply: a holds the users.
class l1_2 : j0_2 {
    @JvmField val a = m1_2()
}

// A user: b email, d display name, e photo URL, f providers, m passkeys.
class n1_2 {
    @JvmField var b: String? = null
    @JvmField var d: String? = null
    @JvmField var e: String? = null
    @JvmField var f = m1_2()
    @JvmField var m = q4_2.e
}

// Update request: b id token, c display name, d email, e password, M photo URL,
// O attributes to delete, P providers to delete.
class y1_2(@JvmField val type: Int) {
    @JvmField var b: String? = null
    @JvmField var c: String? = null
    @JvmField var d: String? = null
    @JvmField var e: String? = null
    @JvmField var M: String? = null
    @JvmField val O = m1_2()
    @JvmField val P = m1_2()
}

// Token: a refresh token, b id token, c seconds to expiry, d token type.
class q1_2(@JvmField val a: String?, @JvmField val b: String?, @JvmField val c: Long?, @JvmField val d: String?)

// Read before the passkey list; b is that list.
object c1_2 {
    @JvmField val b = q4_2.e
}

object q4_2 {
    // The empty passkey list.
    @JvmField val e: List<Any?> = emptyList()
}

// Signed-in state, built from the app's components: the token and user, or the last failure.
class b0_2(@JvmField val components: List<Any?>) {
    @JvmField var token: q1_2? = null
    @JvmField var user: n1_2? = null
    @JvmField var failure: StatusParser.Status? = null

    fun p(token: q1_2, user: n1_2) {
        this.token = token
        this.user = user
    }

    fun a(status: StatusParser.Status) {
        failure = status
    }
}

// A callback that knows its backend.
interface k_2 : q0_2 {
    val d: d9_2
}

// The sign-in backend.
class d9_2 {
    companion object {
        // Answers the request with the user's providers less those it deletes, and hands the
        // reply to a type-3 handler.
        @JvmStatic
        fun x(client: b0_2, callback: q0_2, user: n1_2, token: q1_2, request: y1_2, backend: d9_2) {
            val reply = a2_2()
            reply.b = m1_2().apply { a.addAll(user.f.a - request.P.a.toSet()) }
            ServiceHandler(client, callback, user, token, request, backend).m(reply)
        }
    }
}
