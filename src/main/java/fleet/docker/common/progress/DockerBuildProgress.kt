package fleet.docker.common.progress

import com.jetbrains.rhizomedb.exists
import fleet.frontend.run.impl.terminal.view.EntityWithOutput
import fleet.kernel.DurableEntity
import fleet.kernel.change
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch

object DockerBuildProgressApi {
  /** The log of one image build; each one is shown in its own "Docker Build Progress" tab. */
  interface DockerEntityWithOutput : DurableEntity, EntityWithOutput {
    var id: UID
    var title: String
    /** The build output received so far. */
    override var output: String
  }
}

private val collectors = CoroutineScope(SupervisorJob() + Dispatchers.Default)

/** Singleton service (made by createDockerServices) that records build logs. */
interface DockerBuildProgressService : DurableEntity {
  /**
   * Creates the log entity for a build titled [title] and returns at once; a collector appends each
   * message of [output] to it until the channel closes or the entity is deleted.
   */
  suspend fun createBuildProgressEntity(output: ReceiveChannel<String>, title: String) {
    val entity = change {
      new(DockerBuildProgressApi.DockerEntityWithOutput::class) {
        id = UID.random()
        this.title = title
        this.output = ""
      }
    }
    collectors.launch {
      for (message in output) {
        val alive = change {
          exists(entity).also { if (it) entity.output += message }
        }
        if (!alive) break
      }
    }
  }
}
