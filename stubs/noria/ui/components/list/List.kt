// Stand-in for the host's list view: one numbered row per item; clicking runs the list's action on it.
package noria.ui.components.list

import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.ItemOpts
import noria.NoriaContext
import noria.Screen
import noria.model.Propagate
import noria.model.ThemeKey
import noria.ui.events.HandlerScope

data class ListViewOptions(val a: Boolean, val b: Boolean, val c: Boolean, val d: Boolean)

sealed class SpeedSearchOptions { class Default : SpeedSearchOptions() }

class ListItemOpts(override val isCursor: Boolean, override val isHovered: Boolean = true) : ItemOpts

class ListModel<T>(val items: List<T>, val options: ListViewOptions, val onAction: HandlerScope.(List<T>) -> Propagate,
                   val render: NoriaContext.(T, ListItemOpts) -> Unit)

fun <T> listModel(items: List<T>, options: ListViewOptions, onAction: HandlerScope.(List<T>) -> Propagate, render: NoriaContext.(T, ListItemOpts) -> Unit) =
  ListModel(items, options, onAction, render)

fun <T> NoriaContext.listView(model: ListModel<T>, requestFocus: Boolean = false) = model.items.forEachIndexed { i, item ->
  Screen.hostRow({ model.onAction(this, listOf(item)) }) { model.render(this, item, ListItemOpts(i == 0 && requestFocus)) }
}

fun <T> NoriaContext.defaultListCell(item: T, icon: ThemeKey<String>?, hint: String? = null, opts: ListItemOpts,
                                     colors: (NoriaContext, ListItemOpts) -> ItemCellColors, matcher: Any? = null) {
  Screen.put(listOfNotNull(icon?.let { "<${it.id}>" }, item.toString(), hint).joinToString(" "))
}
