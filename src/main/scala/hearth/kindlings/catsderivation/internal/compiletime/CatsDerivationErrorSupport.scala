/*
 * Turns derivation failures into typed errors inside MIO steps and enforces the allowDerivation
 * setting. parseCaseClassMIO and constructInstanceFree turn the Option and Either results of
 * CaseClass into MIO steps, so failures carry a CatsDerivationError. The policy check is the
 * exception: it aborts compilation directly instead of returning a step.
 */
package hearth.kindlings.catsderivation.internal.compiletime

import hearth.MacroCommons
import hearth.fp.effect.MIO

/** Why a derivation failed; each message names all the error's fields. */
sealed abstract class CatsDerivationError(message: String) extends Exception(message)

object CatsDerivationError {
  /**
   * The message names the field, for example "Contravariant can't be derived for field `a`: ...",
   * which is the text the tests search for.
   */
  final case class UnsupportedFieldShape(typeClass: String, field: String, reason: String)
      extends CatsDerivationError(s"$typeClass can't be derived for field `$field`: $reason")
  final case class NotACaseClass(label: String, tpe: String) extends CatsDerivationError(s"$label = $tpe is not a case class")
  final case class ConstructionFailed(kind: String, what: String, reason: String)
      extends CatsDerivationError(s"$kind of the $what failed: $reason")
}

trait CatsDerivationErrorSupport { this: MacroCommons =>

  def enforceDerivationPolicyOrAbort(typeName: String): Unit =
    // Reads the setting -Xmacro-settings:catsDerivation.allowDerivation=.... A missing or
    // non-boolean value gives None, so only an explicit false stops derivation.
    Environment.typedSettings.toOption.flatMap(_.get("catsDerivation")).flatMap(_.get("allowDerivation")).flatMap(_.asBoolean) match {
      case Some(false) => c.abort(c.enclosingPosition, s"Derivation of $typeName is disabled by catsDerivation.allowDerivation=false")
      case _           => ()
    }

  /**
   * A failed step holds Left(List(error)), so parTuple and traverse can merge several such
   * failures into one list.
   */
  def failDerivation(error: CatsDerivationError): MIO[Nothing] = MIO.fail(error)

  def parseCaseClassMIO[A](label: String, tpe: Type[A]): MIO[CaseClass[A]] =
    // None becomes a NotACaseClass failure that names the label and the printed type; Some is
    // passed on unchanged.
    CaseClass.parse(tpe).fold[MIO[CaseClass[A]]](failDerivation(CatsDerivationError.NotACaseClass(label, tpe.prettyPrint)))(MIO.pure)

  /**
   * A Left, such as "no argument for x", becomes ConstructionFailed, with the message "$kind of
   * the $what failed: $reason". A Right is typed as the constructor's result type.
   */
  def constructInstanceFree[A](ctor: CaseClass.Constructor[A], kind: String, what: String, arguments: Map[String, Expr_??])
      : MIO[Expr_?? { type Underlying = A }] = ctor(arguments).fold(
      reason => failDerivation(CatsDerivationError.ConstructionFailed(kind, what, reason)),
      expr => MIO.pure(expr.as_??(ctor.resultType))
    )
}
