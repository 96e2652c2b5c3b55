// Stand-in for the host's interval collections (andel).
package andel.intervals

class Interval<K, out V>(val id: K, val from: Long, val to: Long, val closedLeft: Boolean, val closedRight: Boolean, val data: V)

class Intervals<K, out V>(val items: List<Interval<K, V>>) {
  fun factory() = Factory<K>()
  class Factory<K> { fun <V2> fromIntervals(l: List<Interval<K, V2>>) = Intervals(l) }
}
