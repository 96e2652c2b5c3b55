// Stand-in for the host's icon keys (names only).
package fleet.frontend.icons

import noria.model.ThemeKey

object IconKeys {
  val run = ThemeKey<String>("run")
  val reload = ThemeKey<String>("reload")
  val pause = ThemeKey<String>("pause")
  val stop = ThemeKey<String>("stop")
  val terminal = ThemeKey<String>("terminal")
  val moreHorizontal = ThemeKey<String>("more")
  val docker = ThemeKey<String>("docker")
  val folder = ThemeKey<String>("folder")

  object Plugins { object Docker { val folderRemote = ThemeKey<String>("folder-remote") } }
  object FileTypes { val docker = ThemeKey<String>("docker-file") }
}
