// Stand-in for the host's text/interval library (andel).
package andel

import andel.intervals.Intervals

/** A document text. */
class Text(private val s: String) : CharSequence by s {
  fun charsCount() = s.length.toLong()
  override fun toString() = s
}

/** Intervals tied to the document state at [timestamp]. */
class CapturedIntervals<K, V>(val intervals: Intervals<K, V>, val timestamp: Long)

fun <K, V> captureIntervals(doc: Any?, i: Intervals<K, V>, timestamp: Long) = CapturedIntervals(i, timestamp)

/** Documents here are not edited under the intervals, so they rebase onto the current text unchanged. */
fun <K, V> rebase(c: CapturedIntervals<K, V>, doc: Any?): Intervals<K, V> = c.intervals
