/*
 * Derives Contravariant for a case class that mixes function fields with plain fields, and checks
 * contramap through both the type class and the cats syntax.
 */
package hearth.kindlings.catsderivation

import cats.Contravariant
import cats.syntax.all.*
import hearth.kindlings.catsderivation.extensions.*
import org.junit.Assert.assertEquals
import org.junit.Test

final case class Rules[A](accept: A => Boolean, weight: A => Double, label: String, tags: List[String])

class ContravariantDerivationTest {
  @Test def contramapsTheFunctionFieldsAndKeepsTheOthers(): Unit = {
    implicit val rules: Contravariant[Rules] = Contravariant.derived[Rules]
    val ints = Rules[Int](_ > 3, _ * 1.5, "ints", List("a"))
    val strings = Contravariant[Rules].contramap(ints)((s: String) => s.length)
    // Traced values: "four".length is 4, and 4 > 3 gives true. "abc" gives 3, which is false.
    // "hello" gives 5 * 1.5 = 7.5.
    assertEquals((true, false, 7.5, "ints", List("a")), (strings.accept("four"), strings.accept("abc"), strings.weight("hello"), strings.label, strings.tags))
    val doubles = ints.contramap((d: Double) => d.round.toInt)
    // 3.7.round is 4, so accept gives true and weight gives 4 * 1.5 = 6.0.
    assertEquals((true, 6.0, "ints"), (doubles.accept(3.7), doubles.weight(3.7), doubles.label))
  }
}
