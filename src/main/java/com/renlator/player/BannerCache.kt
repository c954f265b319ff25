/*
 * Holds bitmaps under string keys, dropping the least recently used once full.
 */
package com.renlator.player

import android.graphics.Bitmap
import android.util.LruCache

/**
 * Without a sizeOf override, maxSize is a count of entries.
 */
class BannerCache(maxSize: Int) : LruCache<String, Bitmap>(maxSize)
