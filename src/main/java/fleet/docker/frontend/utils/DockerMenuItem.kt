/*
 * Models Docker menu entries as separators or actions and turns each into a menu item. When an
 * action item is chosen, it starts a saga on its optional entity, runs its suspend call there and
 * then passes the result to the error notifier.
 */
package fleet.docker.frontend.utils

import com.jetbrains.rhizomedb.Entity

import fleet.api.RpcResult
import fleet.compose.theme.components.MenuItem
import fleet.docker.frontend.notifyAboutError
import fleet.docker.protocol.DockerError

import noria.NoriaContext
import noria.model.ActionContext
import noria.model.ActionId
import noria.model.ThemeKey
import noria.model.Trigger
import noria.ui.components.triggerToShortcut

sealed class DockerMenuItem {
  data object Separator : DockerMenuItem()

  class Action<T>(
    id: ActionId,
    val name: String,
    val icon: ThemeKey<String>? = null,
    val trigger: Trigger? = null,
    label: Entity? = null,
    val action: suspend (ActionContext) -> RpcResult<T, DockerError>,
  ) : DockerMenuItem() {
    val identifier = id
    val withEntity = label
  }

  /**
   * Every action item is built enabled, and a key shortcut is made only when a trigger is set.
   */
  fun NoriaContext.toItemAction(): MenuItem = when (this@DockerMenuItem) {
    is Separator -> MenuItem.Separator
    is Action<*> -> MenuItem.Action(
      text = name,
      keys = trigger?.let { trigger -> triggerToShortcut(trigger) },
      icon = icon,
      enabled = true,
      value = { actionContext ->
        withEntity.saga {
          val result = action(actionContext)
          // Every result reaches notifyAboutError, successful ones included.
          notifyAboutError(result)
        }
      },
    )
  }
}
