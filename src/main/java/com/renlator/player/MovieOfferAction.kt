/*
 * Handles a request to play a programme's trailer from the guide. The URL becomes either a YouTube
 * id or a direct https mp4/m4v clip; with neither, a toast is shown and the live channel keeps
 * playing. Otherwise the live channel and the focused view are saved on the activity, live preview
 * is released, and a shared TrailerOverlay plays the trailer.
 */
package com.renlator.player

import android.util.Log
import android.widget.Toast
import java.util.regex.Pattern

internal class MovieOfferAction(
    private val activity: GuideActivity,
) : GuideActivity.MovieOfferCallback {
    /**
     * `url` may be null, which leads straight to the "No trailer available" toast.
     */
    override fun invoke(programme: Programme, channel: Channel, url: String?) {
                val vid = Net.youtubeId(url)
                // Without a YouTube id, only a direct https .mp4/.m4v link is playable as a clip
                val clip = if (vid == null && url != null && url.startsWith("https://") && Pattern.compile("\\.(m4v|mp4)(\\?|$)").matcher(
                        url
                    ).find()
                ) url else null
                val title = programme.title
                if (vid == null && clip == null) {
                    Log.i("BooKooMovie", "no trailer for '$title' → keep playing ${channelDisplayName(channel.name)}")
                    Toast.makeText(
                        activity,
                        "No trailer available",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    // Remember the live channel and focus so they can be restored after the trailer
                    activity.preview.target?.let { activity.trailerResume = it }
                        ?: run { activity.trailerResume = channel }
                    // The focus is captured before the preview is released and the overlay is
                    // shown.
                    activity.trailerFocus = activity.currentFocus
                    // Releasing happens after `preview.target` has been read above, since the
                    // saved channel comes from that target.
                    activity.preview.release()
                    Log.i(
                        "BooKooTrailer", "live paused (was ${activity.trailerResume?.let {
                            channelDisplayName(it.name)
                        }}) → movie trailer ${vid ?: clip} for '$title'"
                    )
                    // The overlay is created once and stored on the activity, so later trailers
                    // reuse it.
                    val overlay = activity.trailer ?: TrailerOverlay(
                        activity,
                        OnResumeAction(
                            activity,
                            4
                        )
                    ).also { activity.trailer = it }
                    // The last argument is false for a YouTube id and true for a direct clip;
                    // `clip` is non-null here because this branch only runs when `vid` or `clip`
                    // is set.
                    if (vid != null) overlay.play(vid, MovieDetect.clean(title), false)
                    else overlay.play(clip!!, MovieDetect.clean(title), true)
                }
        }
}

/** GuideMenuActions hands the guide's MovieOffer this action under this name. */
internal typealias GuideMovieOfferAction = MovieOfferAction
