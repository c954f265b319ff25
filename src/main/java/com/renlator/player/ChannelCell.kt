/*
 * Builds one guide cell for a channel and appends it to a given row layout. A number label (with a
 * warning mark for retro channels whose streams have failed repeatedly, and a star for favourites)
 * is overlaid on a rounded, bordered logo view inside a poster frame. The logo view picks among a
 * generated name banner, a "_g" variant image and a logo composited into the banner. The logo
 * loads through Coil asynchronously, so the view may change its image after invoke returns. The
 * class is a `() -> Unit`, so the work runs only when something invokes it.
 */
package com.renlator.player

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import coil.Coil
import coil.request.ImageRequest
import coil.size.Dimension
import coil.size.Size

/**
 * Holds everything one cell needs; `favSet` is only read, to decide the star prefix.
 */
internal class ChannelCell(
    private val activity: GuideActivity,
    private val channel: Channel,
    private val index: Int,
    private val cell: LinearLayout,
    private val favSet: HashSet<Channel>,
) : () -> Unit {
    /**
     * Each call adds a new poster to `cell`, so invoking twice adds two posters; padding is reset
     * on each call.
     */
    override fun invoke() {
            // Shows the channel's name as a generated banner instead of a logo
            fun nameBanner(view: ImageView, channel: Channel) {
                view.scaleType = ImageView.ScaleType.FIT_XY
                view.setPadding(0, 0, 0, 0)
                view.background = null
                view.setImageBitmap(BannerArt.make(channelDisplayName(channel.name)))
            }

            val isRetro = Retro.isRetro(channel)
            // The failure count comes from the "bookoo_dead" preferences keyed by `streamId`; a
            // null `streamId` counts as 0. For example, index 4 with a count of 3 gives "5⚠", and
            // a count of 2 gives "5".
            val numText = if (isRetro) { // Retro channels whose stream failed repeatedly get a warning mark
                val deadCount = channel.streamId
                    ?.let { activity.getSharedPreferences("bookoo_dead", 0).getInt(it, 0) } ?: 0
                if (deadCount >= 3) "${index + 1}⚠" else "${index + 1}"
            } else "${index + 1}"
            // The size, minimum width, end gravity, padding and tint set here are all replaced
            // further down when the label is moved onto the poster; only the text, one-line limit
            // and bold typeface carry through.
            val numView = Net.label(
                activity,
                numText,
                16f,
                Theme.tint(0xFF90CAF9.toInt())
            ).apply {
                minWidth = Net.dp(
                    activity,
                    30
                ); gravity = Gravity.END or Gravity.CENTER_VERTICAL
                setPadding(0, 0, Net.dp(activity, 6), 0); maxLines = 1
                typeface =
                    Typeface.create("sans-serif-medium", Typeface.BOLD)
            }
            // The result chooses between the two block-art branches below and the normal logo
            // path.
            val blockArt = Retro.blockLogo(channel)
            val logoView = ImageView(activity).apply {
                // Clipping to the rounded outline makes the logo and any banner share the same 4dp
                // corners as the border drawn later.
                clipToOutline = true
                outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(v: View, o: Outline) {
                        o.setRoundRect(
                            0,
                            0,
                            v.width,
                            v.height,
                            Net.dp(
                                activity,
                                4
                            ).toFloat()
                        )
                    }
                }
                // A block-art channel whose logo points at the launcher icon gets the name banner
                // directly instead of a network load.
                if (blockArt && (channel.logo
                        ?: "").endsWith("/mipmap/ic_launcher")
                ) {
                    scaleType =
                        ImageView.ScaleType.FIT_XY; setPadding(0, 0, 0, 0); background =
                        null; setImageBitmap(
                        BannerArt.make(
                            channelDisplayName(
                                channel.name
                            )
                        )
                    )
                } else if (blockArt) {
                    // Loads the logo URL with "_g" appended; if that load fails, the error
                    // listener falls back to the name banner.
                    scaleType = ImageView.ScaleType.FIT_XY; Coil.imageLoader(context).enqueue(
                        ImageRequest.Builder(context).data(
                            "${channel.logo}_g"
                        ).target(this@apply)
                            .listener(
                                onError = { _, _ -> nameBanner(this@apply, channel) })
                            .build()
                    )
                } else if (channel.logo.isNullOrBlank()) nameBanner(
                    this@apply,
                    channel
                ) else {
                    // The name banner shows until the logo loads; the loaded logo is then
                    // composited into the banner as a software bitmap of bounded size
                    nameBanner(this@apply, channel); Coil.imageLoader(activity).enqueue(
                        ImageRequest.Builder(activity).data(channel.logo)
                            .allowHardware(false)
                            .size(
                                Size(
                                    Dimension.Pixels(
                                        400
                                    ), Dimension.Pixels(160)
                                )
                            )
                            .target(
                                onSuccess = { drawable ->
                                    try {
                                        // In the fallback case a drawable with an intrinsic width
                                        // of -1 and a height of 50 is rasterised to a 200x50
                                        // bitmap. Any exception in this block is swallowed,
                                        // leaving the banner set before the load in place.
                                        scaleType = ImageView.ScaleType.FIT_XY
                                        val name = channelDisplayName(channel.name)
                                        var bitmap = (drawable as? BitmapDrawable)?.bitmap
                                        if (bitmap == null) {
                                            // Rasterise non-bitmap drawables at their intrinsic size
                                            bitmap = Bitmap.createBitmap(
                                                maxOf(1, drawable.intrinsicWidth.takeIf { it > 0 } ?: 200),
                                                maxOf(1, drawable.intrinsicHeight.takeIf { it > 0 } ?: 100),
                                                Bitmap.Config.ARGB_8888
                                            )
                                            drawable.setBounds(0, 0, bitmap.width, bitmap.height)
                                            drawable.draw(Canvas(bitmap))
                                        }
                                        setImageBitmap(
                                            BannerArt.withLogo(
                                                name, bitmap
                                            )
                                        )
                                    } catch (
                                        _: Throwable
                                    ) {
                                    }
                                })
                            .build()
                    )
                }
            }
            // The value is in dp and is converted per side, so every edge gets the same inset.
            val cellPad = 2
            cell.setPadding(
                Net.dp(activity, cellPad),
                Net.dp(activity, cellPad),
                Net.dp(activity, cellPad),
                Net.dp(activity, cellPad)
            )
            // The border is a foreground, so it draws over the logo image whichever image ends up
            // loaded, with a corner radius matching the clip outline.
            logoView.foreground = GradientDrawable().apply {
                setColor(
                    Color.TRANSPARENT
                )
                setStroke(
                    Net.dp(
                        activity,
                        2
                    ), Theme.tint(0xFF4FC3F7.toInt())
                ); cornerRadius = Net.dp(activity, 4).toFloat()
            }
            // A FrameLayout lets the number label be stacked on top of the full-size logo view.
            val poster = FrameLayout(activity).apply {
                addView(
                    logoView,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                )
            }
            // The number label is overlaid on the top-left corner of the logo
            numView.setTextColor(Color.WHITE); numView.setPadding(0, 0, 0, 0); numView.minWidth =
                0; numView.textSize = 11f; numView.gravity = Gravity.CENTER
            // The shadow keeps the white number readable over light logos.
            numView.setShadowLayer(
                Net.dp(
                    activity,
                    2
                ).toFloat(), 0f, Net.dp(activity, 1).toFloat(),
                Color.BLACK
            )
            // The star is added after the warning mark, so a favourite dead retro channel at index
            // 4 reads "★5⚠". Membership depends on `Channel` equality.
            if (channel in favSet) numView.text = "★${numView.text}"
            poster.addView(
                numView,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP or Gravity.START
                ).apply {
                    leftMargin = Net.dp(activity, 4); topMargin = Net.dp(activity, 2)
                }
            )
            // Width 0 with weight 1 and MATCH_PARENT height makes each poster share the row's
            // width with other weighted children.
            cell.addView(
                poster,
                LinearLayout.LayoutParams(
                    0,
                    -1,
                    1f
                )
            )
        }
}
