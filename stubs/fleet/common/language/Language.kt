// Stand-in for the host's file-name matchers of media types.
package fleet.common.language

sealed class FileNameMatcher {
  abstract fun matches(fileName: String): Boolean

  data class Name(val name: String) : FileNameMatcher() {
    override fun matches(fileName: String) = fileName == name
  }
}
