// Stand-in for the host's UI event handler scope.
package noria.ui.events

import noria.model.ActionContext

interface HandlerScope {
  val actionContext: ActionContext
}
