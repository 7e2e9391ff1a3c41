package io.brarotix.packages.plugin.exceptions

/**
 * Public, so code outside the module can catch it.
 */
class SiipPluginNotInitialized :
    Exception("Siip Plugin isn't initialized, call InitializationService.initialize(context, isDebugMode) when the app is started")
