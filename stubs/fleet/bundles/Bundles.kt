// Stand-in for the host's resolved plug-in configuration of a workspace.
package fleet.bundles

import kotlinx.serialization.Serializable

@Serializable
data class ResolvedPluginsConfig(val plugins: List<String>)
