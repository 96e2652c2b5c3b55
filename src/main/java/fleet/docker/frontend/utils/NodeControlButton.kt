/*
 * Draws a small ghost-style icon button for one Docker node control, with the pressed-state
 * decorations emptied. A press runs the control's action in a saga on the control's entity, then
 * passes the result to the error notifier.
 */
package fleet.docker.frontend.utils

import fleet.compose.theme.components.Button
import fleet.compose.theme.components.tinyGhostButtonStyle
import fleet.docker.frontend.notifyAboutError
import noria.ClosureContext
import noria.NoriaContext
import noria.memo

class NodeControlButton(
  private val control: DockerNodeControlAction<*>,
) : (NoriaContext) -> Unit {

  override fun invoke(context: NoriaContext) {
    // The restyled copy is built inside memo, so repeated invokes on the same context can reuse it
    // instead of copying the style each time.
    val style = context.memo { tinyGhostButtonStyle().let { it.copy(decorations = it.decorations.copy(pressed = emptyMap())) } }
    context.Button(
      icon = control.icon,
      style = style,
      onPress = {
        control.withEntity.saga {
          // The action runs with ClosureContext, not the render context.
          val result = control.action(ClosureContext)
          notifyAboutError(result)
        }
      },
    )
  }
}
