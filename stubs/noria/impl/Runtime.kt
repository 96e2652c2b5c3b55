// Stand-in for the host's UI runtime internals (scopes entered by compiled UI code).
package noria.impl

import noria.NoriaContext
import noria.NoriaState
import noria.Screen

object Runtime {
  fun enterScope(ctx: NoriaContext, key: Int) = Screen.enter(key)
  fun exitScope(ctx: NoriaContext) = Screen.exit()
  fun <F> closure(captures: Array<Any?>, fn: F): F = fn
}

fun NoriaState.enterScope(key: Any?) = Screen.enter(key)
fun NoriaState.exitScope() = Screen.exit()
