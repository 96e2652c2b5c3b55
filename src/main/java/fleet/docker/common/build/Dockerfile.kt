package fleet.docker.common.build

import com.intellij.docker.agent.progress.TtySink
import java.io.File
import java.io.FilterInputStream
import java.io.InputStream
import com.github.dockerjava.core.dockerfile.Dockerfile as ScannedDockerfile

/** A Dockerfile and the folder that is its build context. */
class Dockerfile(val file: File, val contextDir: File) {
  /** Scans the context (honouring .dockerignore; the Dockerfile itself is always sent). */
  fun buildContextFolderArchive(tty: TtySink): BuildContextArchive {
    tty.print("Scanning build context ${contextDir.path}\n")
    return BuildContextArchive(ScannedDockerfile(file, contextDir).parse())
  }
}

/** The build context as a tar archive. */
class BuildContextArchive(private val scanned: ScannedDockerfile.ScannedResult) {
  /** The tar stream; when it has been read to the end, its size is reported to [tty]. */
  fun createInputStream(tty: TtySink): InputStream = object : FilterInputStream(scanned.buildDockerFolderTar()) {
    var sent = 0L
    var reported = false

    private fun count(n: Int) = n.also {
      if (n > 0) sent += n
      if (n < 0 && !reported) {
        reported = true
        tty.print("Sent build context: ${sent / 1024} KiB\n")
      }
    }

    override fun read(): Int = super.read().also { count(if (it < 0) -1 else 1) }
    override fun read(b: ByteArray, off: Int, len: Int): Int = count(super.read(b, off, len))
  }
}
