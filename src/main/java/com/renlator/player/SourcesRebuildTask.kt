package com.renlator.player

/** SourcesActivity.work's task after a source was added: reload the personal sources (background thread). */
class SourcesRebuildTask : () -> Unit {
    override fun invoke() {
        Net.app?.let { UserSources.rebuild(it) }
    }

    companion object {
        @JvmField val INSTANCE = SourcesRebuildTask()
    }
}
