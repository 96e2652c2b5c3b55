// Stand-in for the host's code cache: it holds the workspace launcher, a POSIX sh script.
package fleet.codecache

import io.ktor.client.*
import java.nio.file.*
import kotlinx.coroutines.*

class CodeCachePath(val path: Path, val isAdditional: Boolean)

class CodeCache(val httpClient: suspend () -> HttpClient, val paths: List<CodeCachePath>) {
  /** Writes the launcher into the writable (additional) cache directory, else the first, else a temp one; returns its path. */
  suspend fun launcher(): Path = withContext(Dispatchers.IO) {
    val dir = (paths.firstOrNull { it.isAdditional } ?: paths.firstOrNull())?.path ?: Path.of(System.getProperty("java.io.tmpdir"), "fleet-code-cache")
    Files.createDirectories(dir)
    dir.resolve("fleet-launcher").also {
      Files.writeString(it, LAUNCHER.replace('§', '$'))
      it.toFile().setExecutable(true)
    }
  }
}

// "launch --version V --request FILE": starts a line server (busybox nc) for the workspace named in FILE, prints PORT=<port>.
// The server answers each line "ACTION ARGS" with "ok ACTION" and logs it. "stop --workspace ID" stops it. Errors: "ERROR: ...".
private const val LAUNCHER = """#!/bin/sh
D=/tmp/fleet-launcher
mkdir -p §D || { echo "ERROR: cannot create §D"; exit 1; }
cmd=§1; shift
while [ §# -gt 1 ]; do
  case §1 in --request) R=§2;; --workspace) W=§2;; --version) V=§2;; esac; shift 2
done
case §cmd in
launch)
  [ -r "§R" ] || { echo "ERROR: cannot read the launch request §R"; exit 1; }
  W=§(sed -n 's/.*"workspaceId":"\([^"]*\)".*/\1/p' "§R")
  [ -n "§W" ] || { echo "ERROR: no workspace id in §R"; exit 1; }
  printf '#!/bin/sh\necho §§ >>%s.conns\nwhile read -r a b; do echo "§a §b" >>%s.log; echo "ok §a"; done\n' "§D/§W" "§D/§W" >"§D/§W.sh"
  chmod +x "§D/§W.sh"
  P=§((20000 + §§ % 20000))
  nc -ll -p "§P" -e "§D/§W.sh" </dev/null >/dev/null 2>&1 &
  echo §! >"§D/§W.pid"
  sleep 1
  kill -0 §! 2>/dev/null || { echo "ERROR: the workspace server did not start on port §P"; exit 1; }
  echo "workspace §W of version §V started"
  echo "PORT=§P";;
stop)
  [ -f "§D/§W.pid" ] || { echo "ERROR: no workspace §W"; exit 1; }
  kill §(cat "§D/§W.pid" "§D/§W.conns" 2>/dev/null) 2>/dev/null; rm -f "§D/§W.pid" "§D/§W.sh" "§D/§W.conns"
  echo "workspace §W stopped";;
*) echo "ERROR: unknown command §cmd"; exit 2;;
esac
"""
