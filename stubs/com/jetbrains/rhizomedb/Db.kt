// Stand-in for the host's entity database: one in-memory store, serialised changes, reactive version.
package com.jetbrains.rhizomedb

import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import com.jetbrains.rhizomedb.impl.register
import fleet.kernel.DurableEntity
import fleet.util.UID
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.javaGetter
import kotlin.reflect.jvm.javaSetter

/** Every stored entity has an eid; an object that was never created through `new` has -1 and never exists. */
interface Entity { val eid: Int get() = -1 }
interface LegacyEntity : Entity

/** On a property holding an entity: deleting this entity deletes that one. */
@Target(AnnotationTarget.PROPERTY) annotation class CascadeDelete
/** On a property holding an entity: deleting that entity deletes this one. */
@Target(AnnotationTarget.PROPERTY) annotation class CascadeDeleteBy

/** Receiver of `change {}`; its members act on the transaction of the calling thread (or commit at once outside one). */
open class ChangeScope {
  fun <E : Entity> new(c: KClass<E>, init: E.() -> Unit = {}): E = Db.new(c, init)
  fun <E : Entity> new(type: EntityType<E>, build: (EntityBuilder) -> Unit): E = Db.new(type.entityClass) { build(EntityBuilder(this)) }
  fun delete(e: Entity) = Db.delete(e)
  @JvmName("deleteReceiver") fun Entity.delete() = Db.delete(this)
}

/** An entity type object (e.g. an entity's companion) and its attributes, for `new(type) { b -> b[attr] = v }`. */
open class EntityType<E : Entity>(val entityClass: KClass<E>)
/** An attribute; [name] is the name of the interface property that reads it. */
class Attr<V>(val name: String)
class EntityBuilder(val entity: Entity) { operator fun <V> set(attr: Attr<V>, value: V) = Db.set(entity, attr.name, value) }

class DbContext private constructor() {
  val impl: DbContext get() = this
  companion object { val threadBound = DbContext() }
}

fun exists(e: Entity): Boolean = Db.alive(e)
@JvmName("existsReceiver") fun Entity.exists(): Boolean = Db.alive(this)
fun <T : Entity> T.takeIfExists(): T? = takeIf { Db.alive(it) }
fun <E : Entity> byEntityType(c: KClass<E>): List<E> = Db.state().values.mapNotNull { r -> r.e.takeIf { c.isInstance(it) } as E? }
fun entity(eid: Int): Entity? = Db.state()[eid]?.e
fun <E : Entity> singleton(c: KClass<E>): E = byEntityType(c).firstOrNull() ?: error("no ${c.simpleName} entity")
fun <E : Entity, V> lookupOne(attr: KProperty1<E, V>, value: V): E? = Db.scan(attr) { it == value }.firstOrNull()
fun <E : Entity, V> V.lookupOne(attr: KProperty1<E, V>): E? = lookupOne(attr, this)
fun <E : Entity, V> lookupInCollection(attr: KProperty1<E, Collection<V>>, value: V): E? =
  Db.scan(attr) { (it as Collection<*>?)?.contains(value) == true }.firstOrNull()

internal class Rec(val e: Entity, val c: KClass<*>, val v: PersistentMap<String, Any?>)
internal class Tx(var s: PersistentMap<Int, Rec>) { val deleted = ArrayList<Int>() }

internal object Db {
  @Volatile var committed: PersistentMap<Int, Rec> = persistentMapOf()
  private val cur = ThreadLocal<Tx>()
  private val lock = Any()
  private val nextEid = AtomicInteger(1)
  val version = MutableStateFlow(0L)
  private val jobs = ConcurrentHashMap<Int, MutableSet<Job>>()
  private val disposers = ConcurrentHashMap<Int, MutableSet<() -> Unit>>()
  private val gone = ConcurrentHashMap<Int, Rec>()
  val factories = HashMap<KClass<*>, EntityFactory?>()
  private val accessors = ConcurrentHashMap<KClass<*>, Map<String, Pair<String, Boolean>>>()

  /** Inside a change: its own state; elsewhere: the last commit. */
  fun state(): PersistentMap<Int, Rec> = cur.get()?.s ?: committed
  fun alive(e: Entity) = state().containsKey(e.eid)
  /** A deleted entity keeps reading its last values. */
  fun get(e: Entity, k: String): Any? = (state()[e.eid] ?: gone[e.eid])?.v?.get(k)

  /** Runs [body] as one transaction (joining the thread's open one); after commit cancels and disposes what was deleted, then bumps the version. */
  fun <T> tx(body: () -> T): T {
    if (cur.get() != null) return body()
    val (t, r) = synchronized(lock) {
      val t = Tx(committed)
      cur.set(t)
      val r = try { body() } finally { cur.remove() }
      committed = t.s
      t to r
    }
    for (eid in t.deleted) {
      jobs.remove(eid)?.forEach { it.cancel() }
      disposers.remove(eid)?.forEach { runCatching(it).onFailure { e -> e.printStackTrace() } }
    }
    version.update { it + 1 }
    return r
  }

  fun set(e: Entity, k: String, x: Any?): Unit = tx {
    val t = cur.get()!!
    t.s[e.eid]?.let { r -> t.s = t.s.put(e.eid, Rec(r.e, r.c, if (x == null) r.v.remove(k) else r.v.put(k, x))) }
  }

  fun <E : Entity> new(c: KClass<E>, init: E.() -> Unit): E = tx {
    val t = cur.get()!!
    val eid = nextEid.getAndIncrement()
    val f = synchronized(factories) {
      if (c !in factories) factories[c] = runCatching {
        (Class.forName(c.java.name + "GeneratedRegistrar", true, c.java.classLoader).getField("INSTANCE").get(null) as SchemaRegistrar).register()
      }.getOrNull()
      factories[c]
    }
    val e = (f?.create(eid, false) ?: proxy(c, eid)) as E
    t.s = t.s.put(eid, Rec(e, c, persistentMapOf()))
    e.init()
    if (f == null && e is DurableEntity && get(e, "uid") == null) set(e, "uid", UID.random())
    e
  }

  /** Idempotent; follows @CascadeDelete, deletes holders whose @CascadeDeleteBy or non-null reference points here, retracts other references. */
  fun delete(e: Entity): Unit = tx {
    val t = cur.get()!!
    val r = t.s[e.eid] ?: return@tx
    t.s = t.s.remove(e.eid)
    t.deleted += e.eid
    gone[e.eid] = r
    r.v.forEach { (k, x) -> if (x is Entity && prop(r.c, k)?.annotations?.any { it is CascadeDelete } == true) delete(x) }
    for (eid in t.s.keys.toList()) {
      val o = t.s[eid] ?: continue
      for ((k, x) in o.v) when {
        x == e -> {
          val p = prop(o.c, k)
          if (p != null && (!p.returnType.isMarkedNullable || p.annotations.any { it is CascadeDeleteBy })) { delete(o.e); break }
          set(o.e, k, null)
        }
        x is Collection<*> && x.contains(e) -> set(o.e, k, if (x is Set<*>) x - e else x.filter { it != e })
      }
    }
  }

  fun prop(c: KClass<*>, k: String) = runCatching { c.memberProperties.find { it.name == k } }.getOrNull()

  fun <E> scan(attr: KProperty1<E, *>, test: (Any?) -> Boolean): List<E> {
    val c = attr.parameters.firstOrNull()?.type?.classifier as? KClass<*> ?: Any::class
    return state().values.mapNotNull { r -> r.e.takeIf { c.isInstance(it) && runCatching { test(attr.get(it as E)) }.getOrDefault(false) } as E? }
  }

  /** Cancels [j] when [e] is deleted (at once if it is already gone). */
  fun track(e: Entity, j: Job) {
    val s = jobs.computeIfAbsent(e.eid) { ConcurrentHashMap.newKeySet() }
    s += j
    j.invokeOnCompletion { s -= j }
    if (!alive(e)) j.cancel()
  }

  /** Runs [f] once when [e] is deleted (at once if it is already gone). */
  fun onDelete(e: Entity, f: () -> Unit) {
    disposers.computeIfAbsent(e.eid) { ConcurrentHashMap.newKeySet() } += f
    if (!alive(e)) disposers.remove(e.eid)?.forEach { it() }
  }

  /** An entity without generated classes: a proxy whose property accessors read and write the store by property name. */
  private fun proxy(c: KClass<*>, eid: Int): Entity {
    val acc = accessors.getOrPut(c) {
      buildMap {
        for (p in c.memberProperties) {
          p.javaGetter?.let { put(it.name, p.name to false) }
          (p as? KMutableProperty<*>)?.javaSetter?.let { put(it.name, p.name to true) }
        }
      }
    }
    return Proxy.newProxyInstance(c.java.classLoader, arrayOf(c.java)) { p, m, a ->
      val n = m.name
      when {
        n == "equals" && m.parameterCount == 1 -> p === a[0]
        n == "hashCode" && m.parameterCount == 0 -> eid
        n == "toString" && m.parameterCount == 0 -> "${c.simpleName}#$eid"
        n == "getEid" && m.parameterCount == 0 -> eid
        m.isDefault -> InvocationHandler.invokeDefault(p, m, *(a ?: emptyArray()))
        else -> {
          val (k, setter) = acc[n] ?: throw UnsupportedOperationException("${c.simpleName}.$n has no body")
          if (setter) set(p as Entity, k, a[0]).let { null }
          else get(p as Entity, k) ?: when (m.returnType) {
            java.lang.Boolean.TYPE -> false
            Integer.TYPE -> 0
            java.lang.Long.TYPE -> 0L
            java.lang.Double.TYPE -> 0.0
            java.lang.Float.TYPE -> 0f
            else -> null
          }
        }
      }
    } as Entity
  }
}
