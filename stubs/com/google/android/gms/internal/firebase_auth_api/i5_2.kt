// Stands in for the crypto library's key parameters (v2_2, a5_2) and output prefix types (i5_2).
package com.google.android.gms.internal.firebase_auth_api

class v2_2

class a5_2

class i5_2 private constructor() {
    companion object {
        // e is RAW; a is a non-RAW prefix type.
        @JvmField val a = i5_2()
        @JvmField val e = i5_2()
    }
}
