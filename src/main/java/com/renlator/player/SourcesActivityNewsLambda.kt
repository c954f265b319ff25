package com.renlator.player

internal class SourcesActivityNewsLambda(private val activity: SourcesActivity) : Function2<String, String, Any?> {
            /**
             * Adds each name and link pair under the "us_news" key.
             */
            override fun invoke(n: String, u: String): Any? = UserSources.addPair(activity, "us_news", n, u, 5)
        }
