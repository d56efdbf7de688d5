package authcore

import lazyproviders.ComponentProvider

// Where request headers find the app's heartbeat source and App Check source.
class RequestHeaderSources(@JvmField val heartbeatProvider: ComponentProvider, @JvmField val appCheckProvider: ComponentProvider)
