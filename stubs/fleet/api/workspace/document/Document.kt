// Stand-in for the host's document type names.
package fleet.api.workspace.document

data class MediaType(val type: String, val subtype: String, val variant: String? = null)

data class LanguageId(val id: String)
