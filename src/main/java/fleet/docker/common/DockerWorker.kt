package fleet.docker.common

import com.jetbrains.rhizomedb.Attr
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.lookupOne
import fleet.api.HostId
import fleet.common.ExecService
import fleet.common.FsIo
import fleet.common.FsService
import fleet.common.LocalFsIo
import fleet.common.topology.Host
import fleet.common.topology.service
import fleet.docker.common.progress.DockerBuildProgressService
import fleet.docker.protocol.DockerError
import fleet.docker.protocol.DockerState
import fleet.kernel.DurableEntity
import fleet.kernel.change
import fleet.kernel.waitForNotNull
import fleet.util.UID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** The service that watches Docker engines; exactly one exists (see [createDockerServices]). */
interface DockerWorkerStarterService : DurableEntity {
  /**
   * Watches the engine of the exec service with [uid]: keeps its [DockerEngine] entity, containers and
   * images in step with `docker ps -a` / `docker images`, serves FSD requests, and emits the engine's
   * state whenever it changes. Runs until the collector is cancelled.
   */
  fun startDockerWorker(uid: UID): Flow<DockerState> = dockerWorker(uid)
}

/** Creates the plug-in's service singletons (once); called from the plug-in load. */
fun ChangeScope.createDockerServices() {
  if (byEntityType(DockerWorkerStarterService::class).isEmpty()) new(DockerWorkerStarterService::class) {}
  if (byEntityType(DockerBuildProgressService::class).isEmpty()) new(DockerBuildProgressService::class) {}
}

private const val POLL_MS = 1000L

internal fun dockerWorker(uid: UID): Flow<DockerState> = flow {
  val execService = waitForNotNull { lookupOne(ExecService::uid, uid) }
  val engine = change {
    byEntityType(DockerEngine::class).firstOrNull { it.execService == execService }
    ?: new(DockerEngine::class) {
      this.execService = execService
      containers = emptySet()
      images = emptySet()
    }
  }
  val executor = getDockerExecutor(execService)
  var last: DockerState? = null
  while (true) {
    val state = refresh(engine, executor)
    if (state != last) emit(state)
    last = state
    if (state == DockerState.Ok) serveFsdRequests(engine, executor)
    delay(POLL_MS)
  }
}

private val daemonAddress = Regex("""Cannot connect to the Docker daemon at unix://(\S+?)\.? """)

/** Classifies a failed docker call: executable missing, socket missing, daemon down, or other. */
private suspend fun engineError(execService: ExecService, result: ProcessOutput): DockerError {
  val err = result.err.trim()
  if (result.code == 127 && result.out.isEmpty()) {
    return DockerError.ExecutableNotFound(dockerExe(execService), err.ifEmpty { "Docker executable not found" })
  }
  val socket = daemonAddress.find(result.err + " ")?.groupValues?.get(1)
                 ?: return DockerError.GenericError(err.ifEmpty { "exit code ${result.code}" })
  val socketExists = execService.spawn("/bin/sh", listOf("-c", "test -e \"$1\"", "sh", socket)).output().code == 0
  return if (socketExists) DockerError.DaemonNotRunning(socket, err)
  else DockerError.SocketNotFound(socket, "Docker socket $socket not found")
}

private fun containerStatus(state: String) = when (state) {
  "running", "restarting" -> DockerContainerStatus.RUNNING
  "paused" -> DockerContainerStatus.PAUSED
  else -> DockerContainerStatus.STOPPED
}

private val publishedPort = Regex("""(?<!]):(\d+)(?:-(\d+))?->""")

/**
 * Host ports of a `docker ps` Ports column, e.g. 8080 in "0.0.0.0:8080->80/tcp". IPv6 bindings ("[::]:8081->80/tcp",
 * which docker may give a port of its own) are left out: the port link opens 127.0.0.1.
 */
internal fun hostPorts(ports: String): List<Int> = publishedPort.findAll(ports).flatMap { m ->
  val from = m.groupValues[1].toInt()
  (from..(m.groupValues[2].toIntOrNull() ?: from)).asSequence()
}.distinct().toList()

private class ImageRow(val id: String, val name: String)

private fun parseImages(out: String) = jsonLines(out).map {
  val repo = it.str("Repository")
  val tag = it.str("Tag")
  val id = it.str("ID")
  ImageRow(id, when {
    repo == "<none>" -> id
    tag == "<none>" -> repo
    else -> "$repo:$tag"
  })
}

private suspend fun refresh(engine: DockerEngine, executor: DockerProcessExecutor): DockerState {
  val ps = executor.run("ps", "--all", "--no-trunc", "--format", "{{json .}}")
  if (ps.code != 0) return engineError(engine.execService, ps)
  val images = executor.run("images", "--no-trunc", "--format", "{{json .}}")
  if (images.code != 0) return engineError(engine.execService, images)
  val containerRows = parseContainers(ps.out)
  val imageRows = parseImages(images.out)
  change {
    val old = engine.containers.associateBy { it.id }
    val containers = containerRows.map { row ->
      val name = row.names.split(",").first().removePrefix("/")
      val status = containerStatus(row.state)
      val ports = hostPorts(row.ports)
      old[row.id]?.apply {
        if (this.name != name) this.name = name
        if (this.status != status) this.status = status
        if (this.ports != ports) this.ports = ports
      } ?: new(DockerContainer::class) {
        id = row.id
        this.name = name
        this.status = status
        this.ports = ports
        fsdRequested = false
        fsdHostId = null
      }
    }.toSet()
    val oldImages = engine.images.associateBy { it.id to it.name }
    val images = imageRows.map { row ->
      oldImages[row.id to row.name] ?: new(DockerImage::class) {
        id = row.id
        name = row.name
      }
    }.toSet()
    if (engine.containers != containers) engine.containers = containers
    if (engine.images != images) engine.images = images
    (old.values - containers).forEach {
      stopFsd(it)
      delete(it)
    }
    (oldImages.values - images).forEach { delete(it) }
  }
  return DockerState.Ok
}

/** The host whose FsService shows [container]'s files. */
private fun fsdHost(container: DockerContainer) = Host(HostId("docker-" + container.id.take(12)))

private fun ChangeScope.stopFsd(container: DockerContainer) {
  fsdHost(container).service(FsService::class)?.let { delete(it) }
  if (exists(container) && container.fsdHostId != null) container.fsdHostId = null
}

/**
 * Gives each running container with fsdRequested a file service over its root file system (through
 * /proc/PID/root of its main process on this machine), and drops it when the container stops.
 */
private suspend fun serveFsdRequests(engine: DockerEngine, executor: DockerProcessExecutor) {
  for (container in engine.containers) {
    if (!container.isRunning) {
      if (container.fsdHostId != null) change { stopFsd(container) }
      continue
    }
    if (!container.fsdRequested || container.fsdHostId != null) continue
    val pid = executor.run("inspect", "--format", "{{.State.Pid}}", container.id).out.trim().toIntOrNull()
    if (pid == null || pid == 0) continue
    change {
      stopFsd(container)
      new(EntityType(FsService::class)) { b ->
        b[Attr<Host>("servingHost")] = fsdHost(container)
        b[Attr<FsIo>("io")] = LocalFsIo("/proc/$pid/root")
      }
      if (exists(container)) container.fsdHostId = fsdHost(container).hostId
    }
  }
}
