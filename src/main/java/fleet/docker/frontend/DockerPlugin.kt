/*
 * Sets up the Docker plug-in at load time. load registers the generated entity registrars, then
 * creates the shared services, then starts the background workers. After that it registers the
 * views, actions, settings editor, connector and dev-container support. Nothing here runs outside
 * load.
 */
package fleet.docker.frontend

import com.jetbrains.rhizomedb.impl.register
import fleet.docker.common.createDockerServices
import fleet.docker.frontend.connector.registerConnector
import fleet.docker.frontend.containers.DockerTcpPortEntityGeneratedRegistrar
import fleet.docker.frontend.containers.fsview.ContainerFSViewToolGeneratedRegistrar
import fleet.docker.frontend.containers.fsview.registerContainerFSView
import fleet.docker.frontend.devcontainers.vscode.LocalDevContainerServiceFactory
import fleet.docker.frontend.devcontainers.vscode.registerVSCodeDevcontainersSupport
import fleet.docker.frontend.images.registerDockerImageActions
import fleet.docker.frontend.progress.dockerBuildProgress
import fleet.docker.frontend.settings.dockerExecutablePathSettingView
import fleet.docker.frontend.ssh.DockerSSHConnectionDialogGeneratedRegistrar
import fleet.docker.frontend.ssh.registerDockerSSHConnectionDialog
import fleet.docker.frontend.utils.DockerActionIds
import fleet.frontend.actions.registerAction
import fleet.frontend.devcontainer.devContainerServiceFactory
import fleet.frontend.settings.settingsEditor
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.worker

/** The Docker plug-in: its load registers every contribution; nothing else starts anything. */
object DockerPlugin : Plugin {
  override fun ContributionScope.load() {
    // The registrars run before any entity is created or queried later in load.
    DockerViewEntityGeneratedRegistrar.register()
    DockerTcpPortEntityGeneratedRegistrar.register()
    ContainerFSViewToolGeneratedRegistrar.register()
    DockerSSHConnectionDialogGeneratedRegistrar.register()
    // The services are created only when none exist. dockerWorkerController waits until exactly
    // one starter service exists, so without this step it never proceeds.
    createDockerServices()

    // The controller starts a docker worker for each view only while that view is visible, and
    // cancels it when the view is hidden.
    worker("docker worker controller") { dockerWorkerController(pluginScope) }
    worker("docker state checker") { dockerStateChecker() }
    registerDockerView()
    registerAction(DockerActionIds.JumpToDockerTool.id) { openDockerTool() }
    registerContainerFSView()
    dockerBuildProgress()
    registerDockerImageActions()
    // The executable path edited here is read by dockerExe each time a docker process is started.
    settingsEditor { document, matcher -> dockerExecutablePathSettingView(document, matcher) }

    registerConnector(pluginScope)
    registerVSCodeDevcontainersSupport()
    devContainerServiceFactory(LocalDevContainerServiceFactory)
    registerDockerSSHConnectionDialog()
  }
}
