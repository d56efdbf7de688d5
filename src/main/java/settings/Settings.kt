/*
 * Marker interfaces for settings storage and fetching, and a holder for the five collaborators
 * that remote settings are built from.
 */
package settings

import fis.InstallationsApi
import sessions.AppEnvironment
import sessions.SessionGenerator

interface SettingsCache

interface SettingsStore

interface SettingsFetcher

class RemoteSettings(
    @JvmField val sessionGenerator: SessionGenerator,
    @JvmField val installations: InstallationsApi,
    @JvmField val environment: AppEnvironment,
    @JvmField val settingsStore: SettingsStore,
    @JvmField val settingsFetcher: SettingsFetcher
)
