// Stand-in for the host's terminal view type.
package fleet.navigation.frontend.api

import fleet.api.FileAddress
import fleet.navigation.common.api.ViewTypeId

sealed interface TerminalLocation {
  data class New(val dir: FileAddress) : TerminalLocation
}

val terminalViewTypeId = ViewTypeId<TerminalLocation>("terminal")
