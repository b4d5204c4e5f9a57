package platform

import app.coroutines.Service

/** The Android implementation that app.coroutines.ServiceLoaders lists (kotlinx.coroutines' AndroidDispatcherFactory). */
class AndroidService : Service
