package com.renlator.player

/**
 * A fetched Pro lineup: its channels and the messages of the sources that failed.
 * Loader.proNow makes it; CancelPluginAction and FieldReader read it.
 */
class ProLineup(val channels: List<Channel>, val failures: List<String>)
