/*
 * Two SharedPreferences files held together as primary and secondary.
 */
package channels

import android.content.SharedPreferences

class PreferencePair(@JvmField val primary: SharedPreferences, @JvmField val secondary: SharedPreferences)
