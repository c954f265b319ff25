package com.renlator.player

import android.app.Application

/**
 * Robolectric takes a class named Test + the manifest's Application in its place. This plain Application
 * stands in only while BooKooApp is on excluded-sources.txt; it is deleted once BooKooApp compiles.
 */
class TestBooKooApp : Application()
