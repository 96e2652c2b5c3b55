// Stand-in for the host's entity schema runtime: what generated *GeneratedRegistrar/Schema/Impl classes call.
package com.jetbrains.rhizomedb.impl

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.Entity
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

/** A generated entity: holds only its eid; accessors go through [RTget]/[RTset]. */
open class BaseEntity(override val eid: Int, entityClass: KClass<out Entity>, initialized: Boolean) : Entity {
  private val name = entityClass.simpleName
  override fun toString() = "$name#$eid"
}

interface EntityFactory { fun create(eid: Int, initialized: Boolean): Entity }
interface SchemaRegistrar { fun SchemaBuilder.registerSchema(): EntityFactory }

/** Collects the types one registrar names; the last one is the entity type it builds. */
class SchemaBuilder { internal val supers = ArrayList<KClass<*>>() }

/** Runs the registrar and makes its factory the one `new` uses for its entity type; `new` also finds `<Type>GeneratedRegistrar` by itself. */
fun SchemaRegistrar.register(): EntityFactory {
  val b = SchemaBuilder()
  val f = b.registerSchema()
  synchronized(Db.factories) { Db.factories[b.supers.last()] = f }
  return f
}

// Attribute ids are indexes into attrNames; values are stored under the property name.
private val attrIds = ConcurrentHashMap<KProperty1<*, *>, Int>()
private val attrNames = ArrayList<String>()
private fun name(attr: Long) = synchronized(attrNames) { attrNames[attr.toInt()] }

fun RTsuperclass(b: SchemaBuilder, c: KClass<*>) { b.supers += c }
@JvmName("RTsuperclassR") fun SchemaBuilder.RTsuperclass(c: KClass<*>) = RTsuperclass(this, c)

fun RTfindAttribute(b: SchemaBuilder, p: KProperty1<*, *>): Int? = attrIds[p]
@JvmName("RTfindAttributeR") fun SchemaBuilder.RTfindAttribute(p: KProperty1<*, *>): Int? = RTfindAttribute(this, p)

fun RTaddPropertyToAttribute(b: SchemaBuilder, idx: Int, p: KProperty1<*, *>) { attrIds[p] = idx }
@JvmName("RTaddPropertyToAttributeR") fun SchemaBuilder.RTaddPropertyToAttribute(idx: Int, p: KProperty1<*, *>) = RTaddPropertyToAttribute(this, idx, p)

/** Flags of an attribute, packed into bits in parameter order. */
fun RTSchemaConstructor(
  isComponent: Boolean, isPrivate: Boolean, hasDefault: Boolean, isKey: Boolean,
  isUnique: Boolean, isIndexed: Boolean, isHAMT: Boolean, isIndexingForAVETDisabled: Boolean,
): Int = listOf(isComponent, isPrivate, hasDefault, isKey, isUnique, isIndexed, isHAMT, isIndexingForAVETDisabled)
  .foldIndexed(0) { i, acc, f -> if (f) acc or (1 shl i) else acc }

/** Idempotent: a property keeps the id it has. */
fun RTdeclareAttribute(b: SchemaBuilder, p: KProperty1<*, *>, name: String, schema: Int) {
  attrIds.computeIfAbsent(p) { synchronized(attrNames) { attrNames += p.name; attrNames.size - 1 } }
}
@JvmName("RTdeclareAttributeR") fun SchemaBuilder.RTdeclareAttribute(p: KProperty1<*, *>, name: String, schema: Int) = RTdeclareAttribute(this, p, name, schema)

fun RTget(e: Entity, attr: Long): Any? = Db.get(e, name(attr))
@JvmName("RTgetR") fun Entity.RTget(attr: Long): Any? = RTget(this, attr)
fun RTset(e: Entity, attr: Long, v: Any?) = Db.set(e, name(attr), v)
@JvmName("RTsetR") fun Entity.RTset(attr: Long, v: Any?) = RTset(this, attr, v)

fun <E : Entity, V> lookupImpl(db: DbContext, attr: KProperty1<E, V>, value: V, c: KClass<E>): List<E> =
  Db.scan(attr) { it == value }.filter { c.isInstance(it) }
