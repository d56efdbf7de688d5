// Stands in for the outside maker's helper that gives the Accept-Language value of the device.
package com.google.android.gms.internal.firebase_auth_api

import java.util.Locale

object LocaleHeaders {
    @JvmStatic
    fun acceptLanguage(): String = Locale.getDefault().toLanguageTag()
}
