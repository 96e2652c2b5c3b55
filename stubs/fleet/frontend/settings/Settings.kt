// Stand-in for the host's settings screen: the registered setting editors, each given the user's settings document.
package fleet.frontend.settings

import fleet.api.FileAddress
import fleet.common.document.DocumentEntity
import com.jetbrains.rhizomedb.byEntityType
import fleet.common.settings.*
import fleet.kernel.change
import java.nio.file.Files
import fleet.compose.theme.text.TextMatching
import fleet.frontend.*
import fleet.frontend.layout.*
import fleet.frontend.ui.components.popups
import fleet.kernel.plugins.*
import noria.*
import java.util.concurrent.CopyOnWriteArrayList

/** The settings file as a document: looked up among open documents, opened (the file read, "{}" if absent) on demand. */
class LazySettingsDocument(private val file: FileAddress) {
  suspend fun getFileAddress(): FileAddress = file
  fun lookupDocument(): DocumentEntity? = byEntityType(DocumentEntity::class).firstOrNull { it.locationFileAddress == file }
  suspend fun getOrCreateDocument(): DocumentEntity {
    val content = runCatching { Files.readString(file.path.toNio()) }.getOrDefault("{}")
    return change {
      lookupDocument() ?: new(DocumentEntity::class) {
        locationFileAddress = file
        text = content
        timestamp = System.currentTimeMillis()
      }
    }
  }
}

val <T> SettingsKey<T>.presentableName: String? get() = title

class SettingsEditor(val scope: PluginScope, val render: NoriaContext.(LazySettingsDocument, TextMatching.Matcher) -> Unit)

val settingsEditors = CopyOnWriteArrayList<SettingsEditor>()

fun ContributionScope.settingsEditor(render: NoriaContext.(document: LazySettingsDocument, matcher: TextMatching.Matcher) -> Unit) {
  settingsEditors += SettingsEditor(pluginScope, render)
}

private val settingsDocument get() = LazySettingsDocument(fileAddressOf(settingsFile.toString()))

/** The settings screen has the settings document open before it shows the editors. */
suspend fun openSettingsDocument() = settingsDocument.getOrCreateDocument()

fun NoriaContext.renderSettings() {
  popups.clear()
  uiLine("── Settings ──")
  val document = settingsDocument
  settingsEditors.forEach { e -> scope(e) { provide(LocalPluginScope, e.scope) { e.render(this, document, TextMatching.Matcher("")) } } }
  renderOverlays(lastFocusedWindow())
}
