// Stand-in for the host's build preferences: a published build unless -Dfleet.unpublished=true.
package fleet.preferences

val isFleetUnpublishedBuild: Boolean get() = System.getProperty("fleet.unpublished") == "true"

@JvmName("unpublishedBuild")
fun isFleetUnpublishedBuild(): Boolean = isFleetUnpublishedBuild
