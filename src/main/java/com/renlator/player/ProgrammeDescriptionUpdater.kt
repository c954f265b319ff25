/*
 * Sets the description from loaded text only while artKey still equals this request's key, so text
 * arriving after the key changed is dropped.
 */
package com.renlator.player

import android.widget.TextView
import kotlin.jvm.internal.Ref

class ProgrammeDescriptionUpdater(
    private val artKey: Ref.ObjectRef<String>,
    private val myArtKey: String,
    private val programmeDesc: TextView,
    private val descPrefix: String
) : (String) -> Unit {
    override fun invoke(d: String) {
        if (artKey.element == myArtKey) {
            programmeDesc.text = descPrefix + d
        }
    }
}
