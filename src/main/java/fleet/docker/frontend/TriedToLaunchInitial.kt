/*
 * Singleton supplier whose value is always false.
 */
package fleet.docker.frontend

internal object TriedToLaunchInitial : () -> Boolean {
    override fun invoke(): Boolean {
        return false
    }
}
