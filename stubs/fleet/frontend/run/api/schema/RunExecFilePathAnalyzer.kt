// Stand-in for the host's executable path resolver: a name is looked up on PATH, a path is checked as given.
package fleet.frontend.run.api.schema

import fleet.api.*
import fleet.common.FsService

class RunExecFilePathAnalyzer(val cloud: Boolean) {
  /** The absolute path of the executable [path] names on [fs], or null. */
  suspend fun resolvePath(fs: FsService, path: String, dir: String?, startDir: FileAddress?, remote: Boolean): String? {
    val candidates = if ('/' in path) listOf(path) else System.getenv("PATH").orEmpty().split(':').filter { it.isNotEmpty() }.map { "$it/$path" }
    return candidates.firstOrNull { p -> ProtocolPath.ofOrNull(p)?.let { fs.exists(it) } == true }
  }
}
