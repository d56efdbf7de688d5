// Stand-in for the sign-in library's component registrar: builds the signed-in state.
package com.google.firebase.auth

import com.google.android.gms.internal.firebase_auth_api.SignedInState
import components.DependencyContainer
import components.QualifiedKey

object FirebaseAuthRegistrar {
    // The state keeps the five components the container gives for the keys, in order.
    @JvmStatic
    fun createSignedInState(
        q1: QualifiedKey,
        q2: QualifiedKey,
        q3: QualifiedKey,
        q4: QualifiedKey,
        q5: QualifiedKey,
        container: DependencyContainer
    ) = SignedInState(listOf(q1, q2, q3, q4, q5).map(container::get))
}
