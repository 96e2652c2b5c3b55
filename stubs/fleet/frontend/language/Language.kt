// Stand-in for the host's media type registry: file name matchers give an opened file its media type.
package fleet.frontend.language

import fleet.api.workspace.document.*
import fleet.common.language.FileNameMatcher
import fleet.kernel.plugins.ContributionScope
import noria.model.ThemeKey
import java.util.concurrent.CopyOnWriteArrayList

class MediaTypeRegistration(val matchers: List<FileNameMatcher>, val mediaType: MediaType, val displayName: String, val priority: Int)

val mediaTypes = CopyOnWriteArrayList<MediaTypeRegistration>()

fun ContributionScope.registerMediaType(
  matchers: Array<FileNameMatcher>, mediaType: MediaType, languageId: LanguageId, icon: ThemeKey<String>,
  displayName: String, extension: String, priority: Int,
) {
  mediaTypes += MediaTypeRegistration(matchers.toList(), mediaType, displayName, priority)
}

/** The registered media type of the highest priority whose matcher takes [fileName]. */
fun mediaTypeOf(fileName: String): MediaTypeRegistration? =
  mediaTypes.filter { r -> r.matchers.any { it.matches(fileName) } }.maxByOrNull { it.priority }
