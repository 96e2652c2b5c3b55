// Stand-in for the host's document entity: a file opened in the host, with its text.
package fleet.common.document

import com.jetbrains.rhizomedb.*
import fleet.api.*
import fleet.api.workspace.document.*

interface DocumentEntity : Entity {
  var mediaType: MediaType?
  var locationFileAddress: FileAddress?
  var timestamp: Long
  var text: String
}

val DocumentEntity.mediaType: MediaType? @JvmName("mediaTypeOf") get() = this.mediaType
val DocumentEntity.locationFileAddress: FileAddress? @JvmName("locationOf") get() = this.locationFileAddress
val DocumentEntity.timestamp: Long @JvmName("timestampOf") get() = this.timestamp
fun DocumentEntity.asDocument(): DocumentEntity = this
