// Stand-in for the maker's image builder (library not served): runs docker-java's build and streams its output.
package com.intellij.docker.agent.impl

import com.github.dockerjava.api.async.*
import com.github.dockerjava.api.command.*
import com.github.dockerjava.api.model.*
import com.intellij.docker.agent.progress.*
import kotlinx.coroutines.*

class DockerImageBuilder2(private val cmd: BuildImageCmd, private val tty: TtySink) {
  class Result(val imageId: String?)

  /** Builds; the image id, or null when the build reported an error or failed. */
  suspend fun build(): Result = runInterruptible(Dispatchers.IO) {
    var id: String? = null
    var failed = false
    val callback = object : ResultCallback.Adapter<BuildResponseItem>() {
      override fun onNext(item: BuildResponseItem) {
        item.stream?.let(tty::print)
        item.status?.let { tty.print(it + (item.progress?.let { p -> " $p" } ?: "") + "\n") }
        (item.errorDetail?.message ?: item.error)?.let {
          failed = true
          tty.print("ERROR: $it\n")
        }
        item.imageId?.let { id = it }
      }
    }
    try {
      cmd.exec(callback).awaitCompletion()
    } catch (e: Exception) {
      failed = true
      tty.print("ERROR: ${e.message ?: e}\n")
    }
    Result(if (failed) null else id)
  }
}
