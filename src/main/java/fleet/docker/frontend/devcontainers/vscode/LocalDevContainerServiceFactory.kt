/*
 * Creates a LocalDevContainerService for the address's host id when the address is on the local
 * machine, and returns null otherwise.
 */
package fleet.docker.frontend.devcontainers.vscode

import fleet.api.FileAddress
import fleet.frontend.isOnLocalMachine

internal object LocalDevContainerServiceFactory: (FileAddress) -> LocalDevContainerService? {
  override fun invoke(address: FileAddress): LocalDevContainerService? {
    return if (address.isOnLocalMachine()) LocalDevContainerService(address.hostId) else null
  }
}
