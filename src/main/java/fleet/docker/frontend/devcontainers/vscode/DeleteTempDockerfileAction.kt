/*
 * Deletes the temporary Dockerfile through the build context's file system service and hands back
 * its RpcResult, so callers handle an IOError as a value.
 */
package fleet.docker.frontend.devcontainers.vscode

import fleet.api.IOError
import fleet.api.ProtocolPath
import fleet.api.RpcResult
import kotlinx.coroutines.CoroutineScope

internal class DeleteTempDockerfileAction(
  private val buildContext: BuildContext,
  private val tempDockerfileName: ProtocolPath,
) {
  suspend operator fun invoke(scope: CoroutineScope): RpcResult<Unit, IOError> {
    return buildContext.fsService.delete(tempDockerfileName, false)
  }
}
