// Stand-in for the host's value schemas; the executable-path schema checks the file for real.
package fleet.schema.common

import fleet.api.*
import java.io.File
import kotlinx.coroutines.flow.*

interface Schema {
  class Problem(val message: String?)
}

/** A value handed to [ValueSchema.check] in a wrapper. */
interface ValueWrapper { val value: Any? }

sealed class SchemaCheckingResult
class Violation(val problem: Schema.Problem)
class SchemaCheckingFailure(val violations: List<Violation>) : SchemaCheckingResult()

class SchemaCheckingSuccess(private val checkers: List<DataChecker>) : SchemaCheckingResult() {
  /** The checkers of the data the value names (on [file]'s host). */
  fun dataCheckersFlow(file: FileAddress?): Flow<List<DataChecker>> = flowOf(checkers)
}

class AnalysisProblem(val highlight: Any?)

sealed class AnalysisStatus {
  class AnalysisFinished(val problems: List<AnalysisProblem>) : AnalysisStatus()
}

fun interface DataChecker {
  fun analysisStatusFlow(): Flow<AnalysisStatus>
}

interface ValueSchema<T> {
  fun check(v: Any): SchemaCheckingResult
}

/** A string naming an executable: a path, or a name looked up on PATH; the data checker looks at the file. */
class ExecutablePathSchema : ValueSchema<String> {
  override fun check(v: Any): SchemaCheckingResult {
    val s = ((v as? ValueWrapper)?.value ?: v).toString().trim()
    if (s.isEmpty()) return SchemaCheckingFailure(listOf(Violation(Schema.Problem("The path is empty"))))
    return SchemaCheckingSuccess(listOf(DataChecker { flow { emit(AnalysisStatus.AnalysisFinished(listOfNotNull(problem(s)?.let { AnalysisProblem(Schema.Problem(it)) }))) } }))
  }

  private fun problem(path: String): String? {
    val f = if ('/' in path) File(path)
    else System.getenv("PATH").orEmpty().split(File.pathSeparator).map { File(it, path) }.firstOrNull { it.isFile } ?: return "'$path' is not found on PATH"
    return when {
      !f.exists() -> "File '$path' does not exist"
      f.isDirectory -> "'$path' is a directory"
      !f.canExecute() -> "'$path' is not executable"
      else -> null
    }
  }
}
