/*
 * Exposes the app handle a module is built from as a read-only property.
 */
package modules

import fbcore.AppHandle

interface AppModule {
    val app: AppHandle
}
