package com.renlator.player

class UserSources {

    class Mix(
        val id: String,
        val name: String?,
        val src: List<String>?,
        val shows: List<String>?,
        val fav: List<String>?,
        val order: String,
        val num: Int,
        val logo: String
    )

    class UCh(
        val key: String,
        val name: String,
        val group: String?,
        val items: List<RetroItem>
    )

    class PlexPin {
        val id: String?
        val code: String?

        constructor(id: String?, i: Int, code: String?){
            // Every value of i stores the same id and code, so i never changes the pin.
            when(i){
                1 -> {
                    this.id = id
                    this.code = code
                }
                else -> {
                    this.id = id
                    this.code = code
                }
            }
        }

        constructor(id: String?, code: String?, tag: String?) {
            this.id = id
            this.code = code
        }
    }

    /**
     * Only people can be reassigned or modified after construction; every other field stays fixed
     * once built.
     */
    class Meta(
        val item: RetroItem?,
        val genres: List<String>?,
        val year: Int,
        val added: String?,
        val movie: Boolean,
        var people: MutableList<String>,
        val played: Boolean,
        val premiere: String,
        val studios: List<String>
    )

}
