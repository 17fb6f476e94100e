/*
 * Runs the real macro through a runtime ToolBox and captures the typecheck failure message and
 * every info the compiler displays. The tests check that all unsupported fields are reported
 * together, that logs appear only when requested, and that the allowDerivation setting is obeyed.
 */
package hearth.kindlings.catsderivation

import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test
import scala.collection.mutable.ListBuffer
import scala.reflect.runtime.currentMirror
import scala.tools.reflect.{FrontEnd, ToolBox}
import scala.util.Try

/** Compiles user code with the real macro and reads what the compiler says. */
class CompileTimeJobsTest {
  /**
   * Both fields have allowed shapes: a function that consumes A, and a field that does not use A.
   */
  private val good = "case class Good[A](f: A => Int, s: String); cats.Contravariant.derived[Good]"
  /**
   * Every field uses A in a rejected shape, so the error must list all four fields, not just the
   * first.
   */
  private val bad = "case class Bad[A](a: A, out: Int => A, both: A => A, list: List[A]); cats.Contravariant.derived[Bad]"

  /** The error, if any, and the infos. */
  private def compile(code: String, settings: String*): (Option[String], List[String]) = {
    val shown = ListBuffer.empty[String]
    // Each setting gets a prefix, so "logDerivation=true" becomes
    // -Xmacro-settings:catsDerivation.logDerivation=true.
    val toolBox = currentMirror.mkToolBox(
      new FrontEnd { def display(info: Info): Unit = shown += info.msg },
      ("-Xsource:3" +: settings.map("-Xmacro-settings:catsDerivation." + _)).mkString(" ")
    )
    // The prepended import brings in the derived extension. Try catches the typecheck failure, and
    // the prefix is stripped so the assertions see the macro's own message.
    val typed = Try(toolBox.typecheck(toolBox.parse("import hearth.kindlings.catsderivation.extensions.*\n" + code)))
    (typed.failed.toOption.map(_.getMessage.stripPrefix("reflective typecheck has failed: ")), shown.toList)
  }

  @Test def rejectsEveryUnsupportedFieldAndNonCaseClasses(): Unit = {
    val (Some(error), _) = compile(bad)
    for (field <- List("a", "out", "both", "list")) assertTrue(error, error.contains(s"field `$field`"))
    // With logging off the error has no "logs:" section and ends with a hint to import the debug
    // implicit.
    assertTrue(error, error.endsWith("import hearth.kindlings.catsderivation.debug.logDerivationForCatsDerivation") && !error.contains("logs:"))
    val (Some(notCaseClass), _) = compile("class Plain[A](val f: A => Int); cats.Contravariant.derived[Plain]")
    assertTrue(notCaseClass, notCaseClass.contains("Plain[Int] is not a case class"))
  }

  @Test def logsOnlyWhenAskedTo(): Unit = {
    // Logging is turned on in two ways, by importing debug or by the setting. Each run must
    // succeed with exactly one info.
    List(compile("import hearth.kindlings.catsderivation.debug.*\n" + good), compile(good, "logDerivation=true")).foreach {
      case (None, List(log)) => assertTrue(log, log.startsWith("Deriving Contravariant at: ") && log.contains("\nDerived final result: "))
    }
    assertEquals((None, Nil), compile(good))
    // On failure with logging on, nothing is shown as an info. The log is carried inside the error
    // instead.
    val (Some(error), Nil) = compile(bad, "logDerivation=true")
    assertTrue(error, error.contains("\nlogs:\nDeriving Contravariant at: "))
  }

  @Test def derivesOnlyWhenThePolicyAllows(): Unit = {
    val disabled = "Derivation of cats.Contravariant[Good] is disabled by catsDerivation.allowDerivation=false"
    // A disabled policy aborts even when logging is on, and no info is shown.
    assertEquals((Some(disabled), Nil), compile(good, "allowDerivation=false", "logDerivation=true"))
    assertEquals((None, Nil), compile(good, "allowDerivation=true"))
  }
}
