package fleet.docker.frontend.images

import fleet.common.withProgress
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.UiText
import fleet.docker.common.DockerImage
import fleet.docker.common.dockerExecutor
import fleet.docker.common.pullImage
import fleet.docker.frontend.DockerEngineDataKey
import fleet.docker.frontend.components.DialogWithPromise
import fleet.docker.frontend.notifyAboutError
import fleet.frontend.layout.dialogRenderer
import fleet.frontend.localPluginScope
import fleet.frontend.ui.gotoPanel.gotoPanelFactory
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.saga
import noria.NoriaContext
import noria.model.ActionId
import noria.readNonReactive
import noria.state
import noria.ui.components.createTextInputData
import noria.ui.components.textInput
import noria.ui.components.textInputModel

/** Asks for the arguments of `docker run`; OK completes the promise with them. */
interface DockerRunWithCustomOptionsDialog : DialogWithPromise<String>

/** Asks for the repository (and tag) to push [image] to; OK completes the promise with it. */
interface DockerPushImageDialog : DialogWithPromise<String> {
  var image: DockerImage
}

/** The goto panel factory that pulls the typed image on the engine put in the context. */
val dockerPullImageFactoryID: ActionId = ActionId("docker.image.pull")

/** One text field and OK (the window adds Cancel); OK with an empty field closes like Cancel, with no value. */
private fun NoriaContext.renderTextDialog(dialog: DialogWithPromise<String>, title: String, hint: String) {
  val pluginScope = getCurrent(localPluginScope)
  val input = textInputModel(state = state { createTextInputData("") })
  UiText(title)
  UiText(hint)
  textInput(model = input)
  Button(text = "OK", onClick = {
    val value = readNonReactive(input.state).text.trim()
    pluginScope.saga {
      dialog.promise.complete(value.ifEmpty { null })
      change { dialog.delete() }
    }
  })
}

fun ContributionScope.registerDockerImageActions() {
  dialogRenderer(DockerRunWithCustomOptionsDialog::class) {
    renderTextDialog(it, "Run With Custom Options", "Arguments of docker run, e.g. -d -p 8080:80")
  }
  dialogRenderer(DockerPushImageDialog::class) {
    renderTextDialog(it, "Push ${it.image.name}", "Repository to push to, e.g. localhost:5000/name:tag")
  }
  gotoPanelFactory(dockerPullImageFactoryID, "Image to pull, e.g. alpine/socat") { text, context ->
    val engine = context[DockerEngineDataKey] ?: error("No Docker engine to pull $text on")
    notifyAboutError(withProgress(message = "Pulling $text…") { pullImage(engine.dockerExecutor, text.trim()) })
  }
}
