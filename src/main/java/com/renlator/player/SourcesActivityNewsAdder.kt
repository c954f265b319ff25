/*
 * Adds a name and link under "us_news" through UserSources.addPair, passing 5.
 */
package com.renlator.player

internal class SourcesActivityNewsAdder(private val activity: SourcesActivity) : Function2<String, String, Any?> {
            override fun invoke(name: String, url: String): Any? = UserSources.addPair(activity, "us_news", name, url, 5)
        }
