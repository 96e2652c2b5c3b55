// Stand-in for the host's failure capture that keeps cancellation.
package fleet.util.async

import kotlin.coroutines.cancellation.CancellationException

suspend inline fun <T> catching(block: () -> T): Result<T> =
  try {
    Result.success(block())
  } catch (e: CancellationException) {
    throw e
  } catch (e: Throwable) {
    Result.failure(e)
  }
