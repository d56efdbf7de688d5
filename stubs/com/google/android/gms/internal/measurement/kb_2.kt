// Stands in for the measurement library's event logger (ae_2) and its static value kb_2.c.
package com.google.android.gms.internal.measurement

class ae_2

class kb_2 private constructor() {
    companion object {
        @JvmField val c = kb_2()
    }
}
