/*
 * Provides stateless helpers that build strings with StringBuilder, put pairs into HashMaps, do
 * small integer arithmetic, compile regex matchers and log warnings. No method shares state with
 * another, so each call stands alone and the order of calls does not matter. The order in which
 * values are appended follows each method's body, not its parameter list. For example, text comes
 * first even when the ints are listed before it.
 */
package com.renlator.player

import androidx.media3.common.util.Log
import androidx.media3.common.util.Util
import java.util.HashMap
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Shared helpers for building strings, filling maps and logging warnings.
 */
object StringOutlines {

    /**
     * Int arithmetic wraps on overflow. For example, a = 1 and b = 3 give (1 + text.hashCode()) *
     * 3.
     */
    @JvmStatic fun hashScale(a: Int, b: Int, text: String): Int = (a + text.hashCode()) * b
    @JvmStatic fun sumFour(a: Int, b: Int, c: Int, d: Int): Int = a + b + c + d
    /**
     * Output order is text, a, t1, b. For example, a = 2, b = 5, text = "(", t1 = "," gives
     * "(2,5".
     */
    @JvmStatic fun mixIntsAndStrings(a: Int, b: Int, text: String, t1: String): String =
        StringBuilder(text).append(a).append(t1).append(b).toString()

    @JvmStatic fun concatTwo(t0: String, t1: String): String = StringBuilder(t0).append(t1).toString()
    @JvmStatic fun concatThree(t0: String, t1: String, t2: String): String = StringBuilder(t0).append(t1).append(t2).toString()
    @JvmStatic fun mixTwoIntsThreeStrings(a: Int, b: Int, text: String, t1: String, t2: String): String =
        StringBuilder(text).append(a).append(t1).append(b).append(t2).toString()

    /**
     * Throws for every argument, null included.
     */
    @JvmStatic fun throwClassCast(o: Any?) {
        throw ClassCastException()
    }

    @JvmStatic fun intPlusString(i: Int, s: String): String = StringBuilder(s).append(i).toString()
    /**
     * A null o is appended as "null".
     */
    @JvmStatic fun objectPlusString(o: Any?, s: String): String = StringBuilder(s).append(o).toString()
    @JvmStatic fun stringIntString(t0: String, i: Int, t1: String): String =
        StringBuilder(t0).append(i).append(t1).toString()

    @JvmStatic fun stringPlusLong(t0: String, l: Long): String = StringBuilder(t0).append(l).toString()

    @JvmStatic fun joinStrings(a: String, b: String): String = a + b
    @JvmStatic fun joinThreeStrings(a: String, b: String, c: String): String = a + b + c

    /**
     * Appends to the caller's builder in place and returns its whole contents, including any
     * earlier text.
     */
    @JvmStatic fun appendIntAndString(sb: StringBuilder, i: Int, text: String): String =
        sb.append(i).append(text).toString()

    @JvmStatic fun appendTwoStrings(sb: StringBuilder, a: String, b: String): String =
        sb.append(a).append(b).toString()

    /**
     * Returns the builder rather than a String, so callers can keep appending.
     */
    @JvmStatic fun buildMixedBuilder(a: Int, b: Int, text: String, t1: String, t2: String): StringBuilder =
        StringBuilder(text).append(a).append(t1).append(b).append(t2)

    @JvmStatic fun newBuilderWith(t1: String): StringBuilder =
        StringBuilder().append(t1)

    @JvmStatic fun buildStringIntBuilder(t1: String, i: Int, text: String): StringBuilder =
        StringBuilder(t1).append(i).append(text)

    @JvmStatic fun buildTwoStringBuilder(t1: String, t2: String): StringBuilder =
        StringBuilder().append(t1).append(t2)

    /**
     * An invalid regex makes Pattern.compile throw PatternSyntaxException before the null checks
     * run.
     */
    @JvmStatic fun compileMatcher(regex: String, patternExpression: String, input: String, matcherExpression: String): Matcher {
        val pattern = Pattern.compile(regex) ?: throw NullPointerException("$patternExpression must not be null")
        return pattern.matcher(input) ?: throw NullPointerException("$matcherExpression must not be null")
    }

    @JvmStatic fun formatRadixValues(a: Int, b: Int, c: Int, d: Int, e: Int) {
        Util.intToStringMaxRadix(a)
        Util.intToStringMaxRadix(b)
        Util.intToStringMaxRadix(c)
        Util.intToStringMaxRadix(d)
        Util.intToStringMaxRadix(e)
    }

    /**
     * If key1 equals key2, the second put wins and the map holds b.
     */
    @JvmStatic fun putTwoEntries(a: Int, map: HashMap<String, Int>, key1: String, b: Int, key2: String) {
        map[key1] = a
        map[key2] = b
    }

    /**
     * Any non-null argument throws ClassCastException, and null returns normally.
     */
    @JvmStatic fun requireNull(o: Any?) {
        if (o != null) throw ClassCastException()
    }

    /**
     * Logs through the media3 Log wrapper, while logWarnThrowable calls android.util.Log directly.
     */
    @JvmStatic fun logWarnIntMessage(text: String, i: Int, tag: String) {
        Log.w(tag, StringBuilder(text).append(i).toString())
    }

    @JvmStatic fun logWarnMessage(text: String, t1: String, tag: String) {
        Log.w(tag, StringBuilder(text).append(t1).toString())
    }

    /**
     * The throwable is appended through toString, so the message carries no stack trace.
     */
    @JvmStatic fun logWarnThrowable(text: String, tag: String, t: Throwable) {
        android.util.Log.w(tag, StringBuilder(text).append(t).toString())
    }

    /**
     * A null boxed value is stored as a null entry. If the keys are equal, value replaces it.
     */
    @JvmStatic fun putTwoEntriesBoxed(map: HashMap<String, Int?>, key1: String, boxed: Int?, value: Int, key2: String) {
        map[key1] = boxed
        map[key2] = value
    }

    /**
     * Integer division truncates toward zero. For example, a = 7, b = 2, c = 2, d = 1 gives 5 / 2
     * = 2, then 2 + 1 = 3. A c of 0 throws ArithmeticException.
     */
    @JvmStatic fun scaleOffset(a: Int, b: Int, c: Int, d: Int): Int = (a - b) / c + d
}
