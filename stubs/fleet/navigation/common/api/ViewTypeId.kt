// Stand-in for the host's view type ids.
package fleet.navigation.common.api

data class ViewTypeId<L>(val id: String)
