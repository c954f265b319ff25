package com.renlator.player

class GuideFollowHideActions(private val guide: GuideActivity, private val titleOrGroup: String, private val classId: Int) : () -> Any? {
    /**
     * The two constructors differ only in argument order. (guide, titleOrGroup) toggles following the
     * title and (titleOrGroup, guide) hides the group.
     */
    constructor(guide: GuideActivity, titleOrGroup: String) : this(guide, titleOrGroup, 0)
    constructor(titleOrGroup: String, guide: GuideActivity) : this(guide, titleOrGroup, 1)
    override fun invoke(): Any? {
        when (classId) {
            0 -> {
                guide.shortToast(if (Ideas.toggleFollow(guide, titleOrGroup)) "Following $titleOrGroup. A pop-up comes up when it's on soon." else "Unfollowed $titleOrGroup")
                return Unit
            }
            else -> {
                // The hidden group is saved before the layout is reapplied.
                Layout.hiddenGroups.add(titleOrGroup); Layout.save(); Repo.applyLayout()
                guide.reloadGuide("hide group $titleOrGroup")
                return Unit
            }
        }
    }
}
