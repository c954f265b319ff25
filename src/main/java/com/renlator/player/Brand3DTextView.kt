/*
 * Draws a fixed label as pseudo-3D text. The text is measured at 200px to find a size that fits,
 * then drawn as a blurred shadow, stacked depth layers from dark to light, an offset light rim,
 * and a gradient face. An optional shine band is clipped to the glyphs through an offscreen layer.
 * The shinePos setter redraws the view, and SHINE exposes it so an animator can sweep it.
 */
package com.renlator.player

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.graphics.Typeface
import android.util.Property
import android.view.View

/**
 * "RenlaTor" yazısını gölge, katmanlı derinlik, açık kenar ve degrade dolguyla
 * çizen görünüm; üzerinden isteğe bağlı bir parlama bandı geçer.
 */
class Brand3DTextView(context: Context) : View(context) {

    private val label = "RenlaTor"

    /**
     * This paint serves both the gradient face and the white shine mask, so its shader and colour
     * are reset after each use.
     */
    private val facePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.LINEAR_TEXT_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
        typeface = Typeface.create("sans-serif-black", Typeface.BOLD)
        textAlign = Paint.Align.CENTER
        letterSpacing = 0.02f
    }
    private val layerPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
        typeface = Typeface.create("sans-serif-black", Typeface.BOLD)
        textAlign = Paint.Align.CENTER
        letterSpacing = 0.02f
        style = Paint.Style.FILL
    }
    private val shinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val srcIn = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)

    /** Parlama konumu; yalnızca -0.25 ile 1.25 arasında çizilir. SHINE ile canlandırılır. */
    var shinePos = -0.35f
        set(value) { field = value; invalidate() }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        if (w < 8f || h < 8f) return
        // Yazı 200px'te ölçülür ve görünüme sığacak şekilde ölçeklenir:
        // genişliğin ~%90'ı, yüksekliğin ~%42'si.
        facePaint.textSize = 200f
        val w200 = facePaint.measureText(label).coerceAtLeast(1f)
        val m200 = facePaint.fontMetrics
        val h200 = (m200.descent - m200.ascent).coerceAtLeast(1f)
        // The smaller fit wins. For example, w=1000 and w200=800 give 225, while h=300 and
        // h200=250 give 100.8, so size=100.8.
        val size = minOf(w * 200f * 0.90f / w200, h * 200f * 0.42f / h200)
        // Depth in pixels is clamped to 10–22, but the layer count is clamped to 10–18. For
        // example, size 100.8 gives 8.57, which is raised to 10.
        val depthF = (size * 0.085f).coerceIn(10f, 22f)
        val depth = depthF.toInt().coerceIn(10, 18)

        facePaint.textSize = size
        layerPaint.textSize = size
        val cx = w / 2f
        val fm = facePaint.fontMetrics
        // Ascent is negative, so this centres the glyph box vertically on the view.
        val baseline = h / 2f - (fm.ascent + fm.descent) / 2f

        // Derinlik katmanları arasındaki adım.
        val stepX = depthF / depth
        // With depthF=10 and depth=10, each layer steps 1px right and 1.15px down.
        val stepY = stepX * 1.15f

        // Bulanık gölge.
        layerPaint.shader = null
        layerPaint.color = 0x99000000.toInt()
        layerPaint.maskFilter = BlurMaskFilter((size * 0.040f).coerceAtLeast(2f), BlurMaskFilter.Blur.NORMAL)
        canvas.drawText(label, cx + depthF * 0.55f, baseline + depthF * 0.85f, layerPaint)
        // The blur is cleared so the depth layers stay sharp.
        layerPaint.maskFilter = null
        for (i in depth downTo 1) {                       // uzak → yakın, koyudan açığa
            // f runs from 0 at the farthest layer to 1−1/depth at the nearest. For example, with
            // depth 10 and i=5, f=0.5 gives rgb(8,43,104).
            val f = 1f - i / depth.toFloat()
            layerPaint.color = Color.rgb(lerp(f, 3, 13), lerp(f, 14, 71), lerp(f, 46, 161))
            canvas.drawText(label, cx + i * stepX, baseline + i * stepY, layerPaint)
        }

        // Açık renkli kenar katmanı.
        layerPaint.color = 0xFFE3F2FD.toInt()
        canvas.drawText(label, cx - size * 0.012f, baseline - size * 0.016f, layerPaint)

        // Dikey degrade dolgu.
        facePaint.shader = LinearGradient(
            0f, baseline + fm.ascent, 0f, baseline + fm.descent,
            intArrayOf(0xFFBBDEFB.toInt(), 0xFF1E88E5.toInt(), 0xFF1565C0.toInt()),
            floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP)
        canvas.drawText(label, cx, baseline, facePaint)
        facePaint.shader = null

        // Parlama bandı yalnızca yazının üzerine (SRC_IN) çizilir.
        if (shinePos > -0.25f && shinePos < 1.25f) {
            // The separate layer makes SRC_IN keep the gradient only where the white text was
            // drawn inside it.
            val save = canvas.saveLayer(0f, 0f, w, h, null)
            facePaint.color = Color.WHITE
            canvas.drawText(label, cx, baseline, facePaint)
            val band = w * 0.22f
            // At shinePos 0 the band sits just left of the view, and at 1 it starts at the right
            // edge.
            val x = -band + (w + band) * shinePos
            shinePaint.xfermode = srcIn
            shinePaint.shader = LinearGradient(x, 0f, x + band, 0f,
                intArrayOf(0x00FFFFFF, 0xAAFFFFFF.toInt(), 0x00FFFFFF), floatArrayOf(0f, 0.5f, 1f),
                Shader.TileMode.CLAMP)
            canvas.drawRect(0f, 0f, w, h, shinePaint)
            shinePaint.xfermode = null; shinePaint.shader = null
            canvas.restoreToCount(save)
            // The face colour is reset after the white mask draw.
            facePaint.color = 0xFF1E88E5.toInt()
        }
    }

    /**
     * f is clamped and the result is rounded by adding 0.5 before truncation.
     */
    private fun lerp(f: Float, a: Int, b: Int) =
        (a + (b - a) * f.coerceIn(0f, 1f) + 0.5f).toInt().coerceIn(0, 255)


    companion object {
        // Lets property animators drive shinePos by name-free reference.
        val SHINE: Property<Brand3DTextView, Float> =
            object : Property<Brand3DTextView, Float>(Float::class.java, "shinePos") {
                override fun get(v: Brand3DTextView) = v.shinePos
                override fun set(v: Brand3DTextView, value: Float) { v.shinePos = value }
            }
    }
}
