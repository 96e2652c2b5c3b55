// Stand-in for the host's UI runtime (noria): every UI call records what a person would see into numbered text lines.
package noria

import fleet.kernel.hostScope
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import noria.model.ActionContext
import noria.ui.events.HandlerScope
import java.util.concurrent.ConcurrentHashMap

interface ReadScope

interface NoriaContext : ReadScope {
  fun <T> read(c: StateCell<T>): T = c.value
  fun <T> getCurrent(k: LocalKey<T>): T = k.current
  val noriaState: NoriaState? get() = NoriaState
  /** The context actions started from here get. */
  val actionContext: ActionContext get() = ActionContext()
}

object NoriaState
object ClosureContext : ActionContext()

open class StateCell<T>(init: T) {
  @Volatile open var value: T = init
  fun update(f: (T) -> T) { value = f(value) }
  override fun toString() = "StateCell($value)"
}

fun <T> set(c: StateCell<T>, v: T) { c.value = v }
@JvmName("setValue") fun <T> StateCell<T>.set(v: T) { value = v }
fun <T> readNonReactive(c: StateCell<T>): T = c.value

/** One cell per call position (scope path + position), kept across renders. */
@Suppress("UNCHECKED_CAST")
fun <T> NoriaContext.state(init: () -> T): StateCell<T> = Screen.cell(Screen.key(), init)

@Suppress("UNCHECKED_CAST")
fun <T> NoriaContext.memo(f: NoriaContext.() -> T): T = Screen.cell(Screen.key()) { f() }.value

fun <T, R> lens(c: StateCell<T>, get: (ClosureContext, T) -> R, set: (ClosureContext, R) -> T): StateCell<R> = object : StateCell<R>(get(ClosureContext, c.value)) {
  override var value: R
    get() = get(ClosureContext, c.value)
    set(v) { c.value = set(ClosureContext, v) }
}

fun NoriaContext.scope(key: Any?, content: NoriaContext.() -> Unit) = Screen.scope(key) { content() }

open class LocalKey<T>(val name: String, val default: () -> T = { error("no value for $name") }) {
  val current: T get() = Screen.local(this)
}

/** Gives [key] the value [v] while [body] renders. */
fun <T> NoriaContext.provide(key: LocalKey<T>, v: T, body: NoriaContext.() -> Unit) {
  val old = Screen.locals
  Screen.locals = old + (key to v)
  try { body() } finally { Screen.locals = old }
}

/** The text screen: [render] a frame, then act on its numbered elements. */
object Screen {
  class El(val n: Int, val key: String, val label: String, val click: (HandlerScope.() -> Unit)?,
           val type: (HandlerScope.(String) -> Unit)?, var menu: (NoriaContext.() -> Unit)?, val ctx: ActionContext)
  private class Frame(val path: String) { var i = 0; val seen = HashMap<String, Int>() }

  val log: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
  private val cells = ConcurrentHashMap<Any, StateCell<*>>()
  private val lines = ArrayList<String>()
  private val cur = StringBuilder()
  private val frames = arrayListOf(Frame(""))
  private val deferred = ArrayList<() -> Unit>()
  private var els = ArrayList<El>()
  @Volatile private var last = listOf<El>()
  private var rowDepth = 0
  private var indent = 0
  private var pre = ""
  private var shown = false
  private var closer: (() -> Unit)? = null
  var host: El? = null
  var pendingMenu: (NoriaContext.() -> Unit)? = null
  var locals: Map<Any, Any?> = emptyMap()
  @Volatile var openKey: String? = null
  @Volatile var openMenu = false
  val ctx: NoriaContext get() = androidx.compose.foundation.layout.Scopes

  @Synchronized fun render(root: NoriaContext.() -> Unit): String {
    lines.clear(); cur.clear(); frames.clear(); frames += Frame(""); deferred.clear(); els = ArrayList()
    rowDepth = 0; indent = 0; pre = ""; shown = false; closer = null; host = null; locals = emptyMap()
    safe { ctx.root() }
    if (cur.isNotEmpty()) line(cur.toString())
    if (!shown) openKey = null
    last = els
    return lines.joinToString("\n")
  }

  fun click(n: Int) {
    val e = find(n) ?: return
    when {
      e.click != null -> act(e.ctx) { e.click.invoke(this) }
      e.menu != null -> menu(n)
      else -> note("[$n] is an input: type $n TEXT")
    }
  }

  /** Types [text] into input [n]; a trailing newline also commits it. */
  fun type(n: Int, text: String) {
    val e = find(n) ?: return
    val t = e.type ?: return note("[$n] is not an input")
    act(e.ctx) { t(text) }
  }

  fun menu(n: Int) {
    val e = find(n) ?: return
    if (e.menu == null) return note("[$n] has no menu")
    openKey = e.key; openMenu = true
  }

  fun note(s: String) { log += s; println("* $s") }

  /** Runs a handler in the host scope and waits for it a while; failures are printed. */
  fun act(c: ActionContext, f: HandlerScope.() -> Unit) {
    val h = object : HandlerScope { override val actionContext = c }
    val job = hostScope.launch(CoroutineExceptionHandler { _, t -> note("handler failed: $t"); t.printStackTrace() }) { h.f() }
    runBlocking { withTimeoutOrNull(10_000) { job.join() } }
  }

  private fun find(n: Int) = last.getOrNull(n - 1) ?: run { note("no element [$n]"); null }

  @Suppress("UNCHECKED_CAST")
  fun <T> cell(key: Any, init: () -> T): StateCell<T> = cells.getOrPut(key) { StateCell(init()) } as StateCell<T>

  @Suppress("UNCHECKED_CAST")
  fun <T> local(k: LocalKey<T>): T = if (locals.containsKey(k)) locals[k] as T else k.default()

  fun key(): String = frames.last().let { it.path + "/" + it.i++ }
  fun enter(k: Any?) {
    val f = frames.last(); val s = k.toString(); val c = f.seen.merge(s, 1, Int::plus)!!
    frames += Frame(f.path + "/" + s + if (c > 1) "~$c" else "")
  }
  fun exit() { if (frames.size > 1) frames.removeAt(frames.lastIndex) }
  fun <R> scope(k: Any?, body: () -> R): R {
    val n = frames.size; enter(k)
    try { return body() } finally { while (frames.size > n) exit() }
  }

  fun line(s: String) { lines += pre + "  ".repeat(indent) + s }
  fun put(s: String) {
    if (s.isEmpty()) return
    if (rowDepth == 0) return line(s)
    if (cur.isNotEmpty()) cur.append(' ')
    cur.append(s)
  }
  fun size() = lines.size * 1_000_000 + cur.length

  /** Content on one line. */
  fun <R> row(body: () -> R): R {
    rowDepth++
    try { return body() } finally {
      if (--rowDepth == 0) {
        if (cur.isNotEmpty()) line(cur.toString())
        cur.clear()
        val d = deferred.toList(); deferred.clear(); d.forEach { it() }
      }
    }
  }

  /** Content on lines of its own, indented by [by]. */
  fun <R> block(by: Int = 0, body: () -> R): R {
    val d = rowDepth
    if (cur.isNotEmpty()) line(cur.toString())
    cur.clear(); rowDepth = 0; indent += by
    try { return body() } finally { indent -= by; rowDepth = d }
  }

  fun safe(body: () -> Unit) = try { body() } catch (t: Throwable) { put("! ${t.javaClass.simpleName}: ${t.message}"); t.printStackTrace() }

  /** A numbered element. A [popup] element toggles its popup on click and shows it while open. */
  fun el(label: String, click: (HandlerScope.() -> Unit)? = null, type: (HandlerScope.(String) -> Unit)? = null,
         popup: (NoriaContext.() -> Unit)? = null, menu: (NoriaContext.() -> Unit)? = null): El {
    val k = key()
    val c = click ?: popup?.let { { openKey = if (openKey == k) null else k; openMenu = false } }
    val m = menu ?: pendingMenu?.also { pendingMenu = null }
    val e = El(els.size + 1, k, label, c, type, m, ActionContext(closePopup = closer ?: {}))
    els += e
    put(if (type != null) "[${e.n}: $label]" else "[${e.n}]" + if (label.isEmpty()) "" else " $label")
    if (openKey == k) (if (openMenu) m else popup)?.let { popup(it) { if (openKey == k) openKey = null } }
    return e
  }

  /** A numbered row whose content [body] renders; menus attached inside open with `menu N`. */
  fun hostRow(click: (HandlerScope.() -> Unit)?, body: () -> Unit) {
    var e: El? = null
    var had = false
    row {
      e = el("", click); had = e!!.menu != null; val h = host; host = e
      try { body() } finally { host = h }
    }
    val x = e!!
    if (!had && openMenu && openKey == x.key) x.menu?.let { m -> popup(m) { if (openKey == x.key) openKey = null } }
  }

  /** Gives [m] as context menu to the enclosing row, else to the first element [content] makes, else to a `⋮` element. */
  fun attachMenu(m: NoriaContext.() -> Unit, content: () -> Unit = {}) {
    val h = host
    if (h != null) { h.menu = m; return content() }
    val n = els.size
    pendingMenu = m
    try { content() } finally { pendingMenu = null }
    if (els.size == n) el("⋮", menu = m)
  }

  /** Shows [content] as a popup below the current line, with a close element running [close]. */
  fun popup(content: NoriaContext.() -> Unit, close: () -> Unit) {
    shown = true
    val snap = locals
    val go = {
      val p = pre; val i = indent; val l = locals; val c = closer; val h = host
      pre = pre + "  ".repeat(indent) + "| "; indent = 0; locals = snap; closer = close; host = null
      try { el("× close", click = { close() }); safe { ctx.content() } } finally { pre = p; indent = i; locals = l; closer = c; host = h }
    }
    if (rowDepth > 0) deferred += go else go()
  }
}
