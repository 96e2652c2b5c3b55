// Stand-in for the host's HTTP client service (the client is ktor's).
package fleet.net

import io.ktor.client.*
import kotlin.coroutines.*

class HttpClientApi : AbstractCoroutineContextElement(HttpClientApi) {
  companion object Key : CoroutineContext.Key<HttpClientApi>
  private val client by lazy { HttpClient() }
  suspend fun httpClient(): HttpClient = client
}
