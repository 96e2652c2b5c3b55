/*
 * Runs a block in a shared scope nested inside a change, returning its result.
 */
package fleet.docker.frontend.utils

import fleet.kernel.SharedChangeScope
import fleet.kernel.change
import fleet.kernel.shared

suspend fun <T> sharedChange(f: SharedChangeScope.() -> T): T {
  return change {
    shared {
      f()
    }
  }
}
