/*
 * Marker interfaces for session services, and a reporter that holds the app, installations,
 * settings cache, event sink and background context it is given.
 */
package sessions

import dispatch.BackgroundContext
import fbcore.AppHandle
import fis.InstallationsApi
import settings.SettingsCache

interface SessionEventSink

interface SessionGenerator

interface AppEnvironment

class SessionReporter(
    @JvmField val app: AppHandle,
    @JvmField val installations: InstallationsApi,
    @JvmField val settingsCache: SettingsCache,
    @JvmField val eventSink: SessionEventSink,
    @JvmField val backgroundContext: BackgroundContext
)
