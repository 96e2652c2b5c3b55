// Stand-in for the host's editor data keys.
package fleet.frontend.ui.editor

import fleet.api.FileAddress
import fleet.common.document.DocumentEntity
import fleet.util.openmap.BoundedOpenMap
import noria.ui.components.editor.EditorData

class EditorEntity(val document: DocumentEntity)

object EditorEntityKey : BoundedOpenMap.Key<EditorData, EditorEntity>
object FileAddressEditorDataKey : BoundedOpenMap.Key<EditorData, FileAddress>
