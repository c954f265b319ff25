/*
 * classId 0 releases the guide preview and plays the item. Any other value lists the Ideas list
 * names plus a final new-list entry, whose index equals the list count.
 */
package com.renlator.player

internal class GuideRetroItemActions(private val guide: GuideActivity, private val item: RetroItem, private val classId: Int) : () -> Any? {
    override fun invoke(): Any? {
        when (classId) {
            0 -> { guide.preview.release(); Net.play(guide, item) }
            else -> {
        val list = Ideas.lists.keys.toList()
        Ideas.dlg(guide).setTitle("Add “${item.title}” to…").setItems((list + "➕ New list…").toTypedArray(), IdeasMenuClicks(list, guide, item, 0)).show()

                Unit
            }
        }
        return Unit
    }
}
