/*
 * Adds a single devcontainer widget to the gutter of documents with the given media type that sit
 * directly in a ".devcontainer" folder, in local workspaces only. It waits until the markup has
 * gutter widgets, builds the new interval with that collection's factory, captures it at the
 * document's timestamp and commits it through RegisterGutterWidgetsChange.
 */
package fleet.docker.frontend.devcontainers.vscode

import andel.captureIntervals
import andel.intervals.Interval
import fleet.api.workspace.document.MediaType
import fleet.common.document.asDocument
import fleet.common.document.locationFileAddress
import fleet.common.document.mediaType
import fleet.common.document.timestamp
import fleet.frontend.currentWorkspaceIsLocal
import fleet.frontend.document.DocumentMarkupEntity
import fleet.kernel.change
import fleet.kernel.waitForNotNull
import kotlinx.coroutines.CoroutineScope

internal class RegisterGutterWidgetsAction(private val mediaType: MediaType) {
  suspend operator fun invoke(scope: CoroutineScope, markup: DocumentMarkupEntity) {
    if (markup.document.mediaType == mediaType) {
      if (!currentWorkspaceIsLocal()) return
      val address = markup.document.locationFileAddress
      // The immediate parent must match exactly: ".devcontainer/devcontainer.json" qualifies,
      // ".devcontainer/sub/a.json" does not, and a null address skips the document.
      if (address?.path?.parent()?.name == ".devcontainer") {
        // A zero-length interval at offset 0 anchors the widget at the document start.
        val toAdd = Interval<Long, DockerVSCodeDevcontainerWidget>(
          markup.document.timestamp,
          0L,
          0L,
          true,
          true,
          DockerVSCodeDevcontainerWidget
        ).run { listOf(this) }
        val gutterWidgets = waitForNotNull(GutterWidgetsSource(markup))
        // Capturing at the current timestamp lets the change rebase the intervals over edits made
        // before it runs.
        val widgetsToAdd = captureIntervals(markup.document.asDocument(), gutterWidgets.factory().fromIntervals(toAdd), markup.document.timestamp)
        change(RegisterGutterWidgetsChange(markup, widgetsToAdd))
      }
    }
  }
}
