// Stand-in for the host's notifications: printed on stdout and kept for the screen.
package fleet.frontend.notifications

import com.jetbrains.rhizomedb.ChangeScope
import java.util.concurrent.CopyOnWriteArrayList

val notifications = CopyOnWriteArrayList<String>()

fun notify(kind: String, title: String, text: String) {
  val line = "$kind: $title: $text"
  notifications += line
  println(line)
}

fun ChangeScope.createErrorNotification(text: String, title: String) = notify("Error", title, text)

fun ChangeScope.createInfoNotification(text: String, title: String) = notify("Info", title, text)
