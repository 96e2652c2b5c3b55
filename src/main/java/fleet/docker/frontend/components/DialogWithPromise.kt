/*
 * Shows a modal dialog and suspends until a result arrives through its deferred promise. The
 * dialog is built and shown in one change transaction. If it closes through its default action, or
 * is disposed before a result is set, the promise completes with null.
 */
package fleet.docker.frontend.components

import fleet.compose.foundation.layout.DialogFocusPolicy
import fleet.frontend.layout.ConfirmDialogCommand
import fleet.frontend.layout.CloseOn
import fleet.frontend.layout.DialogEntity
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.layout.showDialog
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.onDispose
import fleet.util.enumSetOf

import kotlinx.coroutines.CompletableDeferred

import kotlin.reflect.KClass

interface DialogWithPromise<T> : DialogEntity {
  var promise: CompletableDeferred<T?>

  companion object {
    internal suspend fun <D : DialogWithPromise<R>, R : Any> KClass<D>.show(pluginScope: PluginScope, window: WindowEntity = lastFocusedWindow(), init: D.() -> Unit = { }): R? {
      // Created before the transaction so that both the default action and the dispose handler can
      // complete it.
      val promise = CompletableDeferred<R?>()
      change {
        val dialog = new(this@show) {
          focusPolicy = DialogFocusPolicy.MODAL
          this.promise = promise
          closeOn = enumSetOf(CloseOn.CANCEL, CloseOn.CLICK_OUTSIDE)
          defaultAction = {
            promise.complete(null)
            ConfirmDialogCommand.CLOSE
          }
          // Runs after the defaults, so init may override closeOn, defaultAction or the promise
          // itself.
          init(this)
        }
        dialog.onDispose(pluginScope) {
          if (promise.isActive) {
            promise.complete(null)
          }
        }
        window.showDialog(dialog)
      }

      return promise.await()
    }
  }
}
