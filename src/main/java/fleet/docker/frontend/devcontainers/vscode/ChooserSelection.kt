/*
 * Acts on the label picked in the chooser by comparing it with the two option labels. It starts
 * the devcontainer either locally or over SSH, and either branch reports failure through
 * notifyOnFailure.
 */
package fleet.docker.frontend.devcontainers.vscode

import fleet.api.FileAddress
import fleet.docker.frontend.components.DialogWithPromise
import fleet.docker.frontend.ssh.DockerSSHConnectionDialog
import fleet.docker.frontend.ssh.SshConnectionSettings
import fleet.kernel.plugins.PluginScope

// Starts the devcontainer locally or, after asking for SSH settings, on a remote host.
internal suspend fun runChooserSelection(
  choice: String,
  runLocally: String,
  pluginScope: PluginScope,
  model: VSCodeModel,
  workdirAddress: FileAddress,
  projectDir: FileAddress,
  runViaSsh: String
) {
  // Matching uses string equality against the passed labels. A choice equal to neither does
  // nothing, and if both labels are equal, the local branch wins.
  when(choice) {
    runLocally -> startDevcontainer(pluginScope, model, workdirAddress, projectDir)
      .notifyOnFailure()
    runViaSsh -> {
      // If the SSH dialog yields null, the function returns without starting a container.
      val connection: SshConnectionSettings = with(DialogWithPromise) { DockerSSHConnectionDialog::class.show(pluginScope) }
        ?: return
      // The chosen settings go in as sshConnectionSettings; the local branch omits them.
      startDevcontainer(pluginScope, model, workdirAddress, projectDir, sshConnectionSettings = connection)
        .notifyOnFailure()
    }
  }
}
