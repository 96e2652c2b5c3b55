// Stand-in for the host's logger: writes to stderr.
package fleet.util.logging

class KLogger(val name: String) {
  val isInfoEnabled: Boolean get() = true
  val isWarnEnabled: Boolean get() = true
  private fun log(level: String, m: Any?) {
    System.err.println("[$level] $name: $m")
    (m as? Throwable)?.printStackTrace()
  }
  fun info(m: String) = log("INFO", m)
  fun warn(m: Any?) = log("WARN", m)
  fun warn(m: () -> Any?) = log("WARN", m())
  fun error(m: () -> Any?) = log("ERROR", m())
  fun error(t: Throwable) = log("ERROR", t)
}

inline fun <reified T> logger(): KLogger = KLogger(T::class.java.name)
