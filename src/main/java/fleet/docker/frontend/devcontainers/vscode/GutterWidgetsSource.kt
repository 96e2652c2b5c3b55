/*
 * Reads the markup entity's current gutter widget intervals each time it is called, returning null
 * while there are none, so waitForNotNull can wait on it.
 */
package fleet.docker.frontend.devcontainers.vscode

import andel.intervals.Intervals
import andel.lines.GutterWidget
import fleet.frontend.document.DocumentMarkupEntity

internal class GutterWidgetsSource(
  private val markup: DocumentMarkupEntity
) : () -> Intervals<Long, GutterWidget>? {
  override fun invoke(): Intervals<Long, GutterWidget>? {
    return markup.gutterWidgets
  }
}
