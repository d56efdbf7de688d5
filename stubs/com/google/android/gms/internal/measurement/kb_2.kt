// Stands in for the measurement library's event logger and its static value kb_2.c.
package com.google.android.gms.internal.measurement

class EventLogger

class kb_2 private constructor() {
    companion object {
        @JvmField val c = kb_2()
    }
}
