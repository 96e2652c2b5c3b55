/*
 * Renders the devcontainer widget at a document offset for the editor gutter. The render call is
 * bracketed by enterScope and exitScope on the Noria runtime, so each enter is matched by an exit.
 */
package fleet.docker.frontend.devcontainers.vscode

import fleet.util.openmap.BoundedOpenMap
import noria.NoriaContext
import noria.ui.components.editor.EditorData

internal object GutterWidgetRenderer: (NoriaContext, DockerVSCodeDevcontainerWidget, Long, BoundedOpenMap<EditorData, Any>) -> Unit {
  override fun invoke(context: NoriaContext, widget: DockerVSCodeDevcontainerWidget, offset: Long, datums: BoundedOpenMap<EditorData, Any>) {
    noria.impl.Runtime.enterScope(context, 60)
    context.render(widget, offset, datums)
    noria.impl.Runtime.exitScope(context)
  }
}
