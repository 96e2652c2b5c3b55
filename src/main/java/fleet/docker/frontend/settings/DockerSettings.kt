/*
 * Renders the settings row for the Docker executable path. The row has a label and a text input
 * whose placeholder shows the default executable as resolved on a Docker host, plus a folder
 * button that opens a file dialog. Typed text is first checked against the setting's schema on the
 * spot, then by the schema's data checkers in a saga. The path is written to the settings document
 * only when at least one checker finishes with no problem, and clearing the field stores the
 * default instead.
 */
package fleet.docker.frontend.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.common.document.locationFileAddress
import fleet.common.document.mediaType
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.settings.changeInDocument
import fleet.common.settings.querySettingsKey
import fleet.compose.theme.components.SmallGhostButton
import fleet.compose.theme.components.withTooltip
import fleet.compose.theme.text.TextMatching
import fleet.docker.common.DockerSettingsKeys
import fleet.docker.frontend.findRandomHostForDockerOrThrow
import fleet.frontend.fsd.showOpenDialog
import fleet.frontend.icons.IconKeys
import fleet.frontend.layout.ConfirmDialogCommand
import fleet.frontend.localPluginScope
import fleet.frontend.navigation.contextDirectory
import fleet.frontend.run.api.schema.RunExecFilePathAnalyzer
import fleet.frontend.settings.LazySettingsDocument
import fleet.frontend.settings.presentableName
import fleet.frontend.ui.components.validationErrorPopup
import fleet.frontend.ui.layout.window.localWindowEntity
import fleet.frontend.ui.settings.renderName
import fleet.frontend.util.ValidationError
import fleet.kernel.plugins.PluginScope
import fleet.kernel.rete.first
import fleet.kernel.saga
import fleet.schema.common.AnalysisStatus
import fleet.schema.common.Schema
import fleet.schema.common.SchemaCheckingFailure
import fleet.schema.common.SchemaCheckingSuccess
import fleet.schema.common.ValueSchema
import fleet.schema.common.ValueWrapper

import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first

import noria.NoriaContext
import noria.StateCell
import noria.readNonReactive
import noria.set
import noria.state
import noria.ui.components.TextInputModel
import noria.ui.components.createTextInputData
import noria.ui.components.defaultTextInputStyle
import noria.ui.components.errorTextInputStyle
import noria.ui.components.simplePlaceholder
import noria.ui.components.textInput
import noria.ui.components.textInputModel
import noria.ui.core.boundary
import noria.ui.events.HandlerScope
import noria.ui.withModifier

@Composable
fun NoriaContext.dockerExecutablePathSettingView(
  document: LazySettingsDocument,
  matcher: TextMatching.Matcher,
) {
  val (dockerPathInputTextModel, errorState) = dockerPathInputModel(document)
  // Stays null until the detection saga sets it; while null, the placeholder lambda matches
  // neither branch and draws no placeholder.
  val placeholderText = state<DetectionResult?> { null }

  // Resolution runs asynchronously, so the placeholder appears only after the saga writes its
  // result into placeholderText.
  initPlaceholder(
    pluginScope = getCurrent(localPluginScope),
    placeholderText = placeholderText,
    document = document,
  )

  Row(verticalAlignment = Alignment.CenterVertically) {
    withModifier(Modifier.widthIn(min = 100.dp)) {
      // The non-null assertion requires the key to carry a presentable name; without one this
      // throws during rendering.
      renderName(DockerSettingsKeys.dockerExecutable.presentableName!!, matcher)
    }

    Spacer(
      Modifier.width(8.dp)
    )

    withModifier(Modifier.weight(1f)) {
      boundary {
        // Both the popup and the input style come from this one value: null means the default
        // style and no popup, and any text means the error style plus a popup with that message.
        val errorText = read(errorState)
        val errorPopupMessage = errorText?.let { ValidationError(message = it) }
        val textInputModifier =
          Modifier.validationErrorPopup(
            errorPopupMessage,
            Modifier.padding(top = 2.dp)
              .widthIn(max = 200.dp),
          )

        textInput(
          model = dockerPathInputTextModel,
          modifier = textInputModifier,
          placeholder = {
            when (val result = read(placeholderText)) {
              is DetectionResult.None -> simplePlaceholder("Cannot detect Docker")
              is DetectionResult.Detected -> simplePlaceholder("Detected: ${result.path}")
            }
          },
          suffix = fileChooserSuffixBuilder(dockerPathInputTextModel),
          style = if (errorText == null) defaultTextInputStyle() else errorTextInputStyle(),
        )
      }
    }
  }
}

private fun initPlaceholder(
  pluginScope: PluginScope,
  placeholderText: StateCell<DetectionResult?>,
  document: LazySettingsDocument,
) {
  // The host is looked up before the saga starts, so a failure here happens in the caller rather
  // than inside the saga.
  val host = findRandomHostForDockerOrThrow()
  pluginScope.saga {
    // Resolves the key's default value on the host, starting from the settings document's address;
    // a null result becomes DetectionResult.None.
    val resolvedDockerPath = RunExecFilePathAnalyzer(cloud = true).resolvePath(
      fs = host.fs,
      path = getDockerPathDefaultValue(),
      dir = null,
      startDir = document.getFileAddress(),
      remote = true,
    )
    set(
      placeholderText, resolvedDockerPath?.let { dockerPath ->
        DetectionResult.Detected(dockerPath)
      } ?: run {
        DetectionResult.None
      },
    )
  }
}

/**
 * The same default is stored when the field is cleared, and readPathFromSettings compares against
 * it to hide a stored default.
 */
internal fun getDockerPathDefaultValue() = DockerSettingsKeys.dockerExecutable.defaultValue

@Composable
private fun NoriaContext.dockerPathInputModel(
  document: LazySettingsDocument,
): Pair<TextInputModel, StateCell<String?>> {
  // Starts from the stored path, or from an empty string when nothing is stored or the stored
  // value equals the default, so the detected default shows as the placeholder.
  val pathInputState = state {
    val lastPath = readPathFromSettings(document)
    createTextInputData(if (lastPath.isNullOrBlank()) "" else lastPath)
  }

  val errorState = state<String?> { null }

  // Unchecked cast: the key's schema is assumed to validate plain strings.
  val schema = DockerSettingsKeys.dockerExecutable.schema as ValueSchema<String>
  val pluginScope = getCurrent(localPluginScope)

  val onInput: HandlerScope.(String) -> Unit = { newPath ->
    if (newPath.isEmpty()) pluginScope.saga {
      savePathInSettings(document, getDockerPathDefaultValue())
      set(errorState, null)
    }
    else when (val checkingResult = schema.check(StringWrapper(newPath))) {
      is SchemaCheckingFailure -> {
        // Only the first violation's message is shown, even when the check reports several.
        val errorText = checkingResult.violations.first().problem.message
        set(errorState, errorText)
      }

      is SchemaCheckingSuccess -> {
        set(errorState, null)

        // Passing the schema alone does not save anything; saving waits for this asynchronous
        // verification.
        pluginScope.saga(progressMessage = "Verifying docker path") {
          var hasAnyPackageDependencyResolvers = false
          var errorMessage: String? = null

          // Only the first emission of the checker flow is used, so later changes to the set of
          // checkers are not seen.
          val packageDependencyResolvers = checkingResult.dataCheckersFlow(document.getFileAddress())
            .first()

          for (resolver in packageDependencyResolvers) {
            // wait until the checker's analysis is finished
            val analysisStatus = resolver.analysisStatusFlow()
              .filterIsInstance<AnalysisStatus.AnalysisFinished>()
              .first()

            (analysisStatus.problems.firstOrNull()?.highlight as? Schema.Problem)
              ?.let { problem ->
                problem.message?.let { message ->
                  errorMessage = message
                  set(errorState, message)
                }
              }
            // Set for every checker, whether or not it reported a problem.
            hasAnyPackageDependencyResolvers = true
          }

          // With zero checkers the flag stays false and nothing is saved despite a passing schema.
          // With one checker whose first problem has a message, errorMessage is set and the old
          // value is kept. When several checkers report, the last message overwrites errorState.
          if (hasAnyPackageDependencyResolvers && errorMessage == null) {
            savePathInSettings(document, newPath)
          }
        }
      }
    }
  }

  // Discards whatever was typed and shows the stored value again, so text that never passed
  // verification is not kept.
  val reset: HandlerScope.(String) -> Unit = { _ ->
    val lastPath = readPathFromSettings(document)
    set(pathInputState, createTextInputData(if (lastPath.isNullOrBlank()) "" else lastPath))
    set(errorState, null)
  }

  // On focus change the text is reset only when no error is shown, so an invalid entry stays
  // visible with its error until it is committed or corrected.
  val reformat: HandlerScope.(String) -> Unit = { newPath ->
    if (readNonReactive(errorState) == null) {
      reset(newPath)
    }
  }

  val model = textInputModel(
    state = pathInputState,
    onInput = onInput,
    onCommit = reset,
    onFocusChange = reformat,
  )

  return model to errorState
}

/**
 * Builds the input's suffix: a folder button whose chosen file goes through the model's own
 * onInput handler.
 */
fun fileChooserSuffixBuilder(textInputModel: TextInputModel): NoriaContext.() -> Unit = {
  val windowEntity = getCurrent(localWindowEntity)
  withTooltip("Select File") {
    val pluginScope = getCurrent(localPluginScope)
    SmallGhostButton(
      icon = IconKeys.folder,
      onClick = {
        val initialFileAddress = contextDirectory(actionContext)?.fileAddress ?: run {
          val sharedRoot = SharedWorkspaceRootEntity.all().firstOrNull()
          sharedRoot?.dirAddress
        }
        pluginScope.saga {
          showOpenDialog(
            window = windowEntity,
            initialFileAddress = initialFileAddress,
            onOk = { fileAddress ->
              val path = fileAddress.path.joinToString()
              set(textInputModel.state, createTextInputData(path))
              textInputModel.onInput?.invoke(this@SmallGhostButton, path)
              ConfirmDialogCommand.CLOSE
            },
          )
        }
      },
    )
  }
}

// Returns null when the stored path equals the default value.
private fun readPathFromSettings(lazyDocument: LazySettingsDocument): String? {
  // Null when no document exists yet, when the key is unset, or when the stored value equals the
  // default.
  return lazyDocument.lookupDocument()?.let { document ->
    querySettingsKey(
      DockerSettingsKeys.dockerExecutable,
      document.locationFileAddress,
      document.mediaType,
    )?.let {
      if (it == DockerSettingsKeys.dockerExecutable.defaultValue) null
      else it
    }
  }
}

private suspend fun savePathInSettings(
  lazyDocument: LazySettingsDocument,
  path: String,
) {
  // Creates the settings document if it does not exist yet, unlike readPathFromSettings, which
  // only looks one up.
  changeInDocument(
    key = DockerSettingsKeys.dockerExecutable,
    document = lazyDocument.getOrCreateDocument(),
    value = path,
  )
}

/** Detection of the default executable; no result yet is null (no placeholder). */
private interface DetectionResult {
  data object None : DetectionResult
  /**
   * Holds the resolved path shown in the placeholder as "Detected: path".
   */
  data class Detected(val path: String) : DetectionResult
}

/** The raw text of the field, as the schema check takes it. */
private class StringWrapper(override val value: String) : ValueWrapper
