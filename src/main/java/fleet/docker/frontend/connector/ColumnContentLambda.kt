/*
 * Emits the connection view's elements top to bottom, wrapping each UI call in a Runtime scope
 * pair with its own key. The button's click is routed to ButtonClickHandler.
 */
package fleet.docker.frontend.connector

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.compose.theme.components.Button
import fleet.compose.theme.components.ButtonStyle
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.largePrimaryButtonStyle
import fleet.compose.theme.text.NoriaParagraphStyle

import noria.NoriaContext
import noria.impl.Runtime
import noria.ui.events.HandlerScope
import noria.ui.text.WebLink

// Column body of the new Docker connection view: description, docs link and a button opening the Docker tool.
internal object ColumnContentLambda : (ColumnScope) -> Unit {
    override fun invoke(scope: ColumnScope) {
        // Assumes the column scope is also a NoriaContext. Any other scope fails here with a
        // ClassCastException.
        val context = scope as NoriaContext
        // Each enterScope is matched by an exitScope on the same context before the next element
        // starts, keeping the pairs balanced.
        Runtime.enterScope(context, 33)
        context.UiText(
            "You can browse a Docker server, manage images, and work with containers directly from Fleet.",
            paragraphStyle = NoriaParagraphStyle.multiline,
        )
        Runtime.exitScope(context)
        Runtime.enterScope(context, 34)
        context.Spacer(
            Modifier.height(4.dp)
        )
        Runtime.exitScope(context)
        Runtime.enterScope(context, 35)
        context.WebLink("https://www.jetbrains.com/help/fleet/docker.html", "Learn more")
        Runtime.exitScope(context)
        Runtime.enterScope(context, 36)
        context.Spacer(
            Modifier.height(16.dp)
        )
        Runtime.exitScope(context)
        // The outer scope wraps both the style lookup and the button. The inner scope holds only
        // the style call and closes before Button is built.
        Runtime.enterScope(context, 38)
        Runtime.enterScope(context, 37)
        val style: ButtonStyle = context.largePrimaryButtonStyle()
        Runtime.exitScope(context)
        @Suppress("UNCHECKED_CAST")
        context.Button(
            text = "Browse Images & Containers",
            style = style,
            onClick = Runtime.closure(arrayOf<Any?>(), ButtonClickHandler) as (HandlerScope) -> Unit,
        )
        Runtime.exitScope(context)
    }
}
