// Stand-in for the host's themed components: texts, buttons, icons, menus, tooltips, item colours.
package fleet.compose.theme.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import fleet.compose.theme.components.modifiers.withMod
import fleet.compose.theme.keys.TextStyleKey
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.compose.theme.text.TextMatching
import noria.NoriaContext
import noria.Screen
import noria.StateCell
import noria.model.Action
import noria.model.ActionContext
import noria.model.Shortcut
import noria.model.ThemeKey
import noria.model.components.TreeState
import noria.ui.components.tree.TreeItemOpts
import noria.ui.events.HandlerScope

/**
 * The three style arguments are ignored here, so the text goes on screen unstyled, whereas a
 * themed text would apply them.
 */
fun NoriaContext.UiText(text: String, paragraphStyle: NoriaParagraphStyle? = null, style: NoriaParagraphStyle? = null, textStyle: TextStyleKey? = null) =
  Screen.put(text)

/** The text; matches of [matcher] are shown in [brackets]. */
fun buildStringWithMatcher(text: String, matcher: TextMatching.Matcher?, color: Color? = null): String =
  matcher?.pattern?.takeIf { it.isNotEmpty() }?.let { text.replace(it, "[$it]", ignoreCase = true) } ?: text

data class Decorations(val pressed: Map<Any, Any?> = emptyMap())
data class ButtonStyle(val name: String, val decorations: Decorations = Decorations())
fun NoriaContext.largePrimaryButtonStyle() = ButtonStyle("largePrimary")
fun NoriaContext.tinyGhostButtonStyle() = ButtonStyle("tinyGhost")

fun NoriaContext.Button(text: String? = null, icon: ThemeKey<String>? = null, style: ButtonStyle? = null, onClick: (HandlerScope.() -> Unit)? = null,
                        onPress: (HandlerScope.() -> Unit)? = null, enabled: Boolean = true) {
  val label = listOfNotNull(icon?.let { "<${it.id}>" }, text).joinToString(" ")
  if (enabled) Screen.el(label, click = onClick ?: onPress) else Screen.put("($label)")
}

fun NoriaContext.SmallGhostButton(icon: ThemeKey<String>, onClick: HandlerScope.() -> Unit) = Button(icon = icon, onClick = onClick)

data class Palette(val name: String)

fun NoriaContext.Icon(icon: ThemeKey<String>, modifier: Modifier = Modifier, palette: Palette? = null) = withMod(modifier) { Screen.put("<${icon.id}>") }

interface ItemOpts { val isHovered: Boolean; val isCursor: Boolean }

data class ItemCellColors(val text: Color, val fill: Color, val palette: Palette)

private fun colors(opts: ItemOpts, p: String) =
  if (opts.isCursor) ItemCellColors(Color(0xFFFFFFFF), Color(0xFF2F65CA), Palette("$p.selected"))
  else ItemCellColors(Color(0xFF000000), Color(if (opts.isHovered) 0xFFE8E8E8 else 0), Palette(p))

fun NoriaContext.itemCellColors(opts: ItemOpts) = colors(opts, "item")
fun popupItemCellColors(ctx: NoriaContext, opts: ItemOpts) = colors(opts, "popup")

sealed class MenuItem {
  object Separator : MenuItem()
  class Action(val text: String, val keys: Shortcut? = null, val icon: ThemeKey<String>? = null, val enabled: Boolean = true,
               val value: (ActionContext) -> Unit) : MenuItem()
}

/** One numbered element per action; choosing one closes the popup it is in, then runs it. */
fun NoriaContext.Menu(items: List<MenuItem>) = items.forEach {
  when (it) {
    MenuItem.Separator -> Screen.put("────")
    is MenuItem.Action -> {
      val label = listOfNotNull(it.icon?.let { i -> "<${i.id}>" }, it.text, it.keys?.let { k -> "(${k.text})" }).joinToString(" ")
      if (it.enabled) Screen.el(label, click = { actionContext.closePopup(); it.value(actionContext) }) else Screen.put("($label)")
    }
  }
}

/** [content] with a context menu: `menu N` on its row (or its first element) opens it. */
fun NoriaContext.withMenu(items: () -> List<MenuItem>, content: NoriaContext.() -> Unit) = Screen.attachMenu({ Menu(items()) }) { content() }

/**
 * The tooltip is printed right after the content instead of appearing on hover, as a real tooltip
 * would.
 */
fun NoriaContext.withTooltip(tooltip: String, content: NoriaContext.() -> Unit) {
  content()
  Screen.put("‹$tooltip›")
}

/** A tree row's text and right content; `menu N` on the row runs [rightClick] in a popup. */
fun NoriaContext.TreeItemDecoration(opts: TreeItemOpts, treeState: StateCell<TreeState>, colors: NoriaContext.(TreeItemOpts) -> ItemCellColors,
                                    rightContent: NoriaContext.() -> Unit = {}, contextActions: List<Action> = emptyList(),
                                    rightClick: NoriaContext.() -> Unit = {}, text: NoriaContext.(ItemCellColors) -> Unit) = Screen.row {
  Screen.attachMenu(rightClick) { text(colors(opts)) }
  rightContent()
}
