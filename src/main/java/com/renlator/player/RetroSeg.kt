/*
 * One playlist slice of an item, from and to in seconds, placed at startMs.
 */
package com.renlator.player

data class RetroSeg(val item: RetroItem, val from: Int, val to: Int, val ad: Boolean, val prog: Int, val startMs: Long)
