// Stand-in for the host's UI component models (tree state, text input data).
package noria.model.components

import andel.Text
import kotlinx.collections.immutable.PersistentSet
import kotlinx.collections.immutable.persistentSetOf

data class TreePath(val key: Any, val parent: TreePath?)

data class TreeState(val expansions: PersistentSet<TreePath> = persistentSetOf(), val selection: TreePath? = null) {
  fun toggle(p: TreePath) = copy(expansions = if (p in expansions) expansions.remove(p) else expansions.add(p))
}

fun select(s: TreeState, p: TreePath) = s.copy(selection = p)
@JvmName("selectPath") fun TreeState.select(p: TreePath) = copy(selection = p)

/** Text of an input; `editor.document.text` is that text as an andel text. */
class TextInputData(val text: String) {
  val editor get() = TextEditor(Text(text))
  override fun toString() = text
}

class TextEditor(val text: Text) { val document get() = this }
