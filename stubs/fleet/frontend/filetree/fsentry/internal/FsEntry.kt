// Stand-in for the host's file-system entries: one entity per listed file or folder of an FsService.
package fleet.frontend.filetree.fsentry.internal

import com.jetbrains.rhizomedb.Entity
import fleet.api.FileAddress
import fleet.common.FsService
import fleet.frontend.fileAddressOf

interface FSEntry : Entity {
  var fs: FsService
  var path: String
  val name: String get() = path.substringAfterLast('/').ifEmpty { "/" }
}

interface FSFile : FSEntry

interface FSDirectory : FSEntry {
  /** null until the folder has been listed. */
  var children: List<FSEntry>?
}

enum class FetchRequest { FETCH_SINGLE_LEVEL }

fun FSEntry.fileAddress(): FileAddress = fileAddressOf(path, fs.servingHost.hostId)
