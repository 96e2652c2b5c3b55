package fleet.docker.frontend.utils

import fleet.api.FileAddress
import fleet.api.exitCode
import fleet.api.readAllBytes
import fleet.api.exec.process
import fleet.common.ExecService

suspend fun getGitConfig(workdir: FileAddress, exec: ExecService): List<Pair<String, String>> {
  val process = exec.process(
    executable = "git",
    args = arrayOf("config", "--list"),
    boot = {
      this.workingDirectory = workdir.path.joinToString()
    }
  )
  val exitCode = process.waitFor().exitCode
  if (exitCode == 0) {
    // Blank lines are dropped; each pair takes the text before the first "=" and all after it. A key
    // listed with no value is a boolean true, as git reads it.
    return process.stdout.readAllBytes().decodeToString().lines().filter { it.isNotBlank() }.mapNotNull {
      runCatching {
        val items = it.split("=", limit = 2)
        items.first() to items.getOrElse(1) { "true" }
      }.getOrNull()
    }
  }
  else {
    // A nonzero exit throws, with git's stderr text as the message.
    throw IllegalStateException(process.stderr.readAllBytes().decodeToString())
  }
}
