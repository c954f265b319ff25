package com.renlator.player

/**
 * A fetched Pro lineup: its channels (imageLoader) and the messages of the sources that failed
 * (requestService). Loader.proNow makes it; CancelPluginAction and FieldReader read it.
 */
class MemoryCacheService(val imageLoader: List<Channel>, val requestService: List<String>)
