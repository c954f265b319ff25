package com.renlator.player

class GuideChPopupLambda16(private val guide: GuideActivity, private val sh: String, private val classId: Int) : () -> Any? {
    /**
     * The two constructors differ only in argument order. (guide, sh) toggles following and (sh,
     * guide) hides the group.
     */
    constructor(guide: GuideActivity, sh: String) : this(guide, sh, 0)
    constructor(sh: String, guide: GuideActivity) : this(guide, sh, 1)
    override fun invoke(): Any? {
        when (classId) {
            0 -> {
                guide.shortToast(if (Ideas.toggleFollow(guide, sh)) "Following $sh. A pop-up comes up when it's on soon." else "Unfollowed $sh")
                return Unit
            }
            else -> {
                // The hidden group is saved before the layout is reapplied.
                Layout.hiddenGroups.add(sh); Layout.save(); Repo.applyLayout()
                guide.reloadGuide("hide group $sh")
                return Unit
            }
        }
    }
}
