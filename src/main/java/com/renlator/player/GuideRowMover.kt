/*
 * Moves guide focus one row down (forward) or up, returning true when it moved focus and false
 * when it left the key alone. Focus may sit in the channel column or in a programme row, and the
 * move keeps it on the same side. In rows it keeps the horizontal offset. It draws the target row
 * if needed, scrolls it into view and calls fetchVisible. From the last row going forward, or the
 * first row going backward, it wraps to the other end.
 */
package com.renlator.player

import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlin.math.max

internal class GuideRowMover(private val chans: List<Channel>,
                                       private val guide: GuideActivity,
                                       private val col: LinearLayout,
                                       private val rows: MutableList<View>,
                                       private val rendered: BooleanArray,
                                       private val rowH: Int,
                                       private val vs: ScrollView,
                                       private val gridHsv: HorizontalScrollView,
                                       private val renderedSet: HashSet<Int>,
                                       private val gridW: Int,
                                       private val start: Long,
                                       private val end: Long,
                                       private val artKey: Ref.ObjectRef<String>,
                                       private val programmeTitle: TextView,
                                       private val programmeTime: TextView,
                                       private val pgFill: View,
                                       private val pgRest: View,
                                       private val pgText: TextView,
                                       private val pgBox: LinearLayout,
                                       private val programmeExtra: TextView,
                                       private val programmeDesc: TextView,
                                       private val programmeRate: TextView,
                                       private val metaToken: Ref.LongRef,
                                       private val artUrl: Ref.ObjectRef<String?>,
                                       private val infoArt: ImageView,
                                       private val infoArtPh: TextView,
                                       private val artW: Int,
                                       private val artH: Int,
                                       private val pxMin: Float,
                                       private val cellFill: Array<Function0<Unit>?>) : Function1<Boolean, Boolean> {

    public override fun invoke(forward: Boolean): Boolean {
        if (chans.isNotEmpty()) {
            // Without window focus on the guide, nothing moves and false is returned.
            val focusedNow = guide.getWindow().getDecorView().hasWindowFocus()
            if (focusedNow) {
                val focused = guide.getCurrentFocus()
                if (focused != null) {
                    // from is the edge row that wraps and to is where it lands: with 5 channels,
                    // forward gives 4 to 0 and backward gives 0 to 4.
                    val from = if (forward) chans.size - 1 else 0
                    val to = if (forward) 0 else chans.size - 1
                    val fromInCol = GuideActivity.viewInside(focused, col.getChildAt(from))
                    // getOrNull allows rows to be shorter than chans.
                    val fromInRow = GuideActivity.viewInside(focused, rows.getOrNull(from))

                    if (!fromInCol && !fromInRow) {
                        var cur = -1
                        var i = 0
                        // Linear scan for the first index whose column entry or row holds the
                        // focused view.
                        while (i < chans.size) {
                            if (GuideActivity.viewInside(focused, col.getChildAt(i)) || GuideActivity.viewInside(focused, rows.getOrNull(i))) {
                                cur = i
                                break
                            }
                            i++
                        }
                        if (cur >= 0) {
                            val target = if (forward) cur + 1 else cur - 1

                            if (target >= 0 && target <= chans.size - 1) {
                                // True when focus is in the channel column, so focus stays in the
                                // column rather than moving into the grid.
                                val fixedCol=GuideActivity.viewInside(focused, col.getChildAt(cur))
                                val lp = guide.getCurrentFocus()?.getLayoutParams()
                                // Uses the left margin of the focused view's frame params, or the
                                // grid's horizontal scroll when the view has other params; focusAt
                                // receives it as the offset in the target row.
                                val savedOffset = if (lp is FrameLayout.LayoutParams) {
                                    lp.leftMargin
                                } else {
                                    gridHsv.getScrollX()
                                }
                                // Draws the target row before focus moves into it.
                                if (!rendered[target]) {
                                    GuideActivity.renderRow(rows, rendered, renderedSet, chans, guide, gridW, rowH, start, end, artKey, programmeTitle, programmeTime, pgFill, pgRest, pgText, pgBox, programmeExtra, programmeDesc, programmeRate, metaToken, artUrl, infoArt, infoArtPh, artW, artH, pxMin, target)
                                }

                                if (fixedCol) {
                                    col.getChildAt(target)?.requestFocus()
                                } else {
                                    GuideActivity.focusAt(rows[target] as FrameLayout, savedOffset)
                                }
                                // Rows are taken as rowH tall each. With rowH 100, target 7, view
                                // height 300 and scrollY 400: need 700 is not above 400, and
                                // bottom 800 exceeds 700, so it scrolls to 500 and the row's
                                // bottom meets the view's.
                                val need  = target * rowH
                                if (need < vs.getScrollY()) {
                                    vs.scrollTo(0, need)
                                } else {
                                    val bottom = need + rowH
                                    if (bottom > vs.getScrollY() + vs.getHeight()) {
                                        vs.scrollTo(0, bottom - vs.getHeight())
                                    }
                                }

                                // Runs after scrolling, so it sees the new scroll position.
                                GuideActivity.fetchVisible(pxMin, rowH, gridW, artW, artH, start, end, pgFill, pgRest, infoArt, pgBox, col, vs, programmeTitle, programmeTime, pgText, programmeExtra, programmeDesc, programmeRate, infoArtPh, guide, rows, renderedSet, chans, metaToken, artKey, artUrl, cellFill, rendered)
                                // true tells the caller the move was handled.
                                return true
                            } else {
                                return false
                            }
                        } else {
                            return false
                        }
                    } else {
                        // Focus sits on the edge row: wrap around to the opposite end.
                        val savedOffset = if (guide.getCurrentFocus()?.getLayoutParams() is FrameLayout.LayoutParams) ((guide.getCurrentFocus()?.getLayoutParams()) as FrameLayout.LayoutParams).leftMargin else gridHsv.getScrollX()
                        if (!rendered[to]) {
                            GuideActivity.renderRow(rows, rendered, renderedSet, chans, guide, gridW, rowH, start, end, artKey, programmeTitle, programmeTime, pgFill, pgRest, pgText, pgBox, programmeExtra, programmeDesc, programmeRate, metaToken, artUrl, infoArt, infoArtPh, artW, artH, pxMin, to)
                        }
                        if (fromInCol) {
                            // Requires col to hold a child at index to.
                            col.getChildAt(to).requestFocus()
                        } else {
                            GuideActivity.focusAt(rows[to] as FrameLayout, savedOffset)
                        }
                        // Forward wraps to the top; backward wraps to the lowest position that
                        // still fills the view. For example, 20 rows of 100 with height 600 give
                        // 1400, and when all rows fit, max keeps it at 0.
                        vs.scrollTo(0, if (forward) 0 else max(0, chans.size * rowH - vs.getHeight()))
                        GuideActivity.fetchVisible(pxMin, rowH, gridW, artW, artH, start, end, pgFill, pgRest, infoArt, pgBox, col, vs, programmeTitle, programmeTime, pgText, programmeExtra, programmeDesc, programmeRate, infoArtPh, guide, rows, renderedSet, chans, metaToken, artKey, artUrl, cellFill, rendered)
                        Log.i("BooKooGuide", "Wrapped guide row " + Integer.toString(from) + " to " + Integer.toString(to))

                        return true
                    }
                } else {
                    // With no focused view there is nothing to move from.
                    return false
                }
            } else {
                return false
            }
        } else {
            // An empty channel list never handles the move.
            return false
        }
    }
}
