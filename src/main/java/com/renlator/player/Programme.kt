/*
 * One guide entry with start and stop times and optional details.
 */
package com.renlator.player

data class Programme(val start: Long, val stop: Long, val title: String, val desc: String?,
                     val actors: List<String> = emptyList(),
                     val director: String? = null,
                     val image: String? = null,
                     val categories: List<String> = emptyList()
)
