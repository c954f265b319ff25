/*
 * Coil listener for one guide info-art load. Each callback first checks that the shared key and
 * URL refs still hold the values this load started with, so a result for art the user has already
 * moved past changes nothing. On success the placeholder text is hidden; on error
 * GuideActivity.showArtPlaceholder puts the fallback text back.
 */
package com.renlator.player

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import kotlin.jvm.internal.Ref

class GuideArtLoadListener(
    private val artKey: Ref.ObjectRef<String>,
    private val myKey: String,
    private val artUrl: Ref.ObjectRef<String?>,
    private val url: String,
    private val fallbackText: String,
    private val infoArt: ImageView,
    private val infoArtPh: TextView,
    private val artKeyLater: Ref.ObjectRef<String>,
    private val myKeyLater: String,
    private val artUrlLater: Ref.ObjectRef<String?>,
    private val urlLater: String,
    private val infoArtPhLater: TextView,
    private val activity: GuideActivity,
) : ImageRequest.Listener {
    override fun onSuccess(
        request: ImageRequest,
        result: SuccessResult,
    ) {
        // Success checks the second set of captured refs and placeholder, while error checks the
        // first set.
        if (artKeyLater.element == myKeyLater && artUrlLater.element == urlLater) {
            infoArtPhLater.visibility = View.GONE
        }
    }

    override fun onError(
        request: ImageRequest,
        result: ErrorResult,
    ) {
        // Only fall back if this load is still the current one.
        if (artKey.element == myKey && artUrl.element == url) GuideActivity.showArtPlaceholder(artUrl, infoArt, infoArtPh, fallbackText)
    }
}
