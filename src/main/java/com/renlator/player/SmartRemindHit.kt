package com.renlator.player

/** A programme that airs a smart-reminder game, on the channel that carries it (LoaderDoLoad4 kind 2). */
class SmartRemindHit(val channel: Channel, val programme: Programme)
