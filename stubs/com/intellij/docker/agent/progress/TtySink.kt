// Stand-in for the maker's terminal sink of build output (library not served).
package com.intellij.docker.agent.progress

class TtySink private constructor(private val sink: (String) -> Unit) {
  fun print(text: String) = sink(text)

  companion object {
    fun wrap(sink: (String) -> Unit): TtySink = TtySink(sink)
  }
}
