package com.renlator.player

import android.content.DialogInterface

/** Smart-reminder list: tapping rule `which` stops it (kind 1 is the one list the guide shows). */
class SmartRuleStopClick(private val guide: GuideActivity, private val rules: List<SmartRemind.Rule>, private val kind: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val rule = rules.getOrNull(which) ?: return
        SmartRemind.saveRules(guide, SmartRemind.rules(guide).filter { it != rule })
        guide.shortToast("Stopped: ${rule.label}")
    }
}
