// Stand-in for the host's editor: a file opened by the example host becomes a document with markup; the editor view shows its lines and the gutter widgets through their registered renderers.
package fleet.frontend.document

import andel.intervals.*
import andel.lines.GutterWidget
import com.jetbrains.rhizomedb.Entity
import fleet.api.*
import fleet.common.document.DocumentEntity
import fleet.frontend.*
import fleet.frontend.language.mediaTypeOf
import fleet.frontend.layout.*
import fleet.frontend.navigation.openView
import fleet.frontend.ui.editor.*
import fleet.kernel.change
import fleet.util.openmap.BoundedOpenMap
import noria.*
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

interface DocumentMarkupEntity : Entity {
  var document: DocumentEntity
  var gutterWidgets: Intervals<Long, GutterWidget>?
}

val openDocuments = CopyOnWriteArrayList<FileAddress>()

/** Opens the local file [path] in an editor view of the last focused window. */
suspend fun openDocument(path: String) {
  val file = File(path).absoluteFile
  val address = fileAddressOf(file.path)
  val type = mediaTypeOf(file.name)
  val markup = change {
    val doc = new(DocumentEntity::class) {
      text = file.readText()
      mediaType = type?.mediaType
      locationFileAddress = address
      timestamp = file.lastModified()
    }
    new(DocumentMarkupEntity::class) { document = doc; gutterWidgets = Intervals(emptyList()) }
  }
  openDocuments += address
  openView(lastFocusedWindow(), "editor", markup, file.name + (type?.let { " (${it.displayName})" } ?: ""), ToolPosition.Main, address) {
    editorView(markup, address)
  }
}

private fun NoriaContext.editorView(markup: DocumentMarkupEntity, address: FileAddress) {
  val data = BoundedOpenMap.of(EditorEntityKey to EditorEntity(markup.document), FileAddressEditorDataKey to address)
  markup.gutterWidgets?.items.orEmpty().forEach { i -> scope(i) { gutterRenderers[i.data::class]?.invoke(this, i.data, i.from, data) } }
  markup.document.text.removeSuffix("\n").lines().forEachIndexed { i, l -> uiLine("${i + 1}".padStart(4) + " " + l) }
}
