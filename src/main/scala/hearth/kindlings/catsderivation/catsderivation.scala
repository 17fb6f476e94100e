package hearth.kindlings.catsderivation

import scala.language.experimental.macros

/** While an implicit LogDerivation is in scope, derivations print their logs. */
sealed trait LogDerivation

object debug {
  implicit val logDerivationForCatsDerivation: LogDerivation = new LogDerivation {}
}

object extensions {
  implicit class ContravariantDerivation(private val companion: cats.Contravariant.type) {
    /** Derives Contravariant[F] for a case class F[A] whose fields don't use A or are functions of A. */
    def derived[F[_]]: cats.Contravariant[F] = macro internal.compiletime.ContravariantMacros.deriveContravariantImpl[F]
  }
}
