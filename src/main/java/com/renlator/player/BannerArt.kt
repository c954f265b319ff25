package com.renlator.player

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import kotlin.math.max
import kotlin.math.min

object BannerArt {
    // Title → synthesized banner. Kept in memory to avoid re-drawing.
    private val cache = BannerCache(60)

    // Condensed bold font for the banner text.
    private val face: Typeface by lazy {
        Typeface.create("sans-serif-condensed", Typeface.BOLD)
    }

    // Title + logo size → banner with the logo drawn in the middle.
    private val logoCache = BannerCache(120)

    // Banner size in pixels.
    private const val WIDTH  = 450
    private const val HEIGHT = 150

    /**
     * The same raw name returns the cached Bitmap instance itself, so recycling or drawing into it
     * would corrupt later cache hits.
     */
    fun make(name: String): Bitmap {
        cache.get(name)?.let { return it }

        val bmp = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)

        // Dark background.
        c.drawColor(0xFF060609.toInt())

        // Lighter shade gradient at the bottom.
        val h45 = HEIGHT * 0.45f
        c.drawRect(0f, h45, WIDTH.toFloat(), HEIGHT.toFloat(),
            Paint().apply {
                shader = LinearGradient(0f, h45, 0f, HEIGHT.toFloat(), 0x00000000,
                    0x334FC3F7, Shader.TileMode.CLAMP)
            })

        // Neon frame along the edges.
        val half = 6f / 2
        c.drawRect(half, half, WIDTH - half, HEIGHT - half,
            Paint().apply {
                style = Paint.Style.STROKE
                strokeWidth = 6f
                color = 0xFF4FC3F7.toInt()
            })

        // BOOKOO — neon caption in the top-right corner.
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = face
            textSize = 20f
            color = 0xFF4FC3F7.toInt()
            textAlign = Paint.Align.RIGHT
        }
        c.drawText("BOOKOO", WIDTH - 6f - 12f, 6f + 22f, labelPaint)

        // ---- Title: the largest text size that fits wins; on a tie the narrower
        // layout is taken.
        val clean = name
            .replace(Regex("""\s*\([^)]*\)\s*"""), " ")
            .trim()
            .replace(Regex("""^BooKoo\s+""", RegexOption.IGNORE_CASE), "")
            .replace(Regex("""\s+"""), " ")
            .trim()
            .uppercase()
            .ifEmpty { "BOOKOO" }
        // Cleaning example: "BooKoo  Space (HD) Show" becomes "SPACE SHOW". Parenthesized parts
        // go, a leading BooKoo is dropped, and an emptied title falls back to BOOKOO.
        val words = clean.split(" ")

        // Fit box is 450 - 12 - 30 = 408 px wide and 135 - 42 = 93 px tall.
        val avail = WIDTH - 6f * 2 - 30f
        val top = 42f
        val bottom = HEIGHT - 6f - 9f

        // The whole title on one line, or split into two lines at each space.
        val layouts = mutableListOf<List<String>>()
        layouts.add(listOf(clean))
        // n words give n layouts: one single line, plus one two-line split after each of the first
        // n-1 words.
        for (i in 1 until words.size) {
            layouts.add(listOf(
                words.take(i).joinToString(" "),
                words.drop(i).joinToString(" ")))
        }

        val scorePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = face
        }
        val bounds = Rect()

        var bestWidth = Float.MAX_VALUE
        var bestSize = 0f
        var bestLines = layouts[0]
        for (lines in layouts) {
            var size = 120f
            // Sizes 120, 118 … 16 are tried, and the first size that fits is this layout's best,
            // so the loop breaks there.
            while (size > 14f) {
                scorePaint.textSize = size
                val lineH = FloatArray(lines.size)
                var textH = 0f
                var widest = 0f
                for (i in lines.indices) {
                    scorePaint.getTextBounds(lines[i], 0, lines[i].length, bounds)
                    lineH[i] = bounds.height().toFloat()
                    textH += lineH[i]
                    widest = max(widest, bounds.width().toFloat())
                }
                val spacing = size * 0.16f
                val blockH = textH + spacing * (lines.size - 1)
                if (widest <= avail && blockH <= bottom - top) {
                    // The strict comparison keeps the earlier layout on a full tie, so the single
                    // line beats a split of equal size and width.
                    if (size > bestSize || (size == bestSize && widest < bestWidth)) {
                        bestSize = size; bestWidth = widest; bestLines = lines
                    }
                    break
                }
                size -= 2f
            }
        }
        // If no layout fits even at 16, bestSize stays 0 and the single-line layout is drawn at
        // 14.
        val textSize = if (bestSize < 14f) 14f else bestSize
        val lines = bestLines

        val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.typeface = face
            this.textSize = textSize
            color = Color.WHITE
            setShadowLayer(3f, 2f, 2f, Color.BLACK)
        }
        // Heights are measured again at the chosen size, and the spacing matches the 0.16 factor
        // used while fitting.
        val lineH = ArrayList<Float>(lines.size)
        var totalH = 0f
        for (ln in lines) {
            line.getTextBounds(ln, 0, ln.length, bounds)
            lineH.add(bounds.height().toFloat())
            totalH += bounds.height()
        }
        totalH += textSize * 0.16f * (lines.size - 1)
        // Center the block vertically between top and bottom.
        var y = top + ((bottom - top) - totalH) / 2f
        for ((i, ln) in lines.withIndex()) {
            line.getTextBounds(ln, 0, ln.length, bounds)

            // Offset by the glyph bounds so the text starts at the left margin and the line top.
            val tx = 6f + 15f - bounds.left
            // Subtracting bounds.top puts the glyph top, not the baseline, at y.
            val ty = y - bounds.top
            c.drawText(ln, tx, ty, line)
            y += lineH[i] + textSize * 0.16f
        }

        cache.put(name, bmp)
        return bmp
    }

    fun withLogo(name: String, bitmap: Bitmap): Bitmap {
        // The logo size is part of the key, so a differently sized logo for the same name gets its
        // own banner.
        val key = name + "|" + bitmap.width + "x" + bitmap.height
        logoCache.get(key)?.let { return it }

        val bmp = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)

        // Dark background.
        c.drawColor(0xFF060609.toInt())

        // Lighter shade gradient at the bottom.
        val h45 = HEIGHT * 0.45f
        c.drawRect(0f, h45, WIDTH.toFloat(), HEIGHT.toFloat(),
            Paint().apply {
                shader = LinearGradient(0f, h45, 0f, HEIGHT.toFloat(), 0x00000000,
                    0x404FC3F7, Shader.TileMode.CLAMP)
            })

        // Neon frame along the edges.
        val half = 6f / 2
        c.drawRect(half, half, WIDTH - half, HEIGHT - half,
            Paint().apply {
                style = Paint.Style.STROKE
                strokeWidth = 6f
                color = 0xFF4FC3F7.toInt()
            })

        // Logo scaled to fit inside the margins, centered.
        val scale = min((WIDTH - 34f * 2) / bitmap.width, (HEIGHT - 18f * 2) / bitmap.height)
        val w = bitmap.width * scale
        val h = bitmap.height * scale
        val dst = RectF((WIDTH - w) / 2, (HEIGHT - h) / 2, (WIDTH + w) / 2, (HEIGHT + h) / 2)
        val logoPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            setShadowLayer(6f, 0f, 2f, 0xCC000000.toInt())
        }
        c.drawBitmap(bitmap, null, dst, logoPaint)

        logoCache.put(key, bmp)
        return bmp
    }
}
