package hearth.kindlings.catsderivation.internal.runtime

object CatsDerivationFactories {

  /** Placeholders for contramap's type arguments: the derived body is built once for them, and they are erased. */
  sealed trait W1
  sealed trait W2

  def contravariantInstance[F[_]](fn: (F[W1], W2 => W1) => F[W2]): cats.Contravariant[F] = new cats.Contravariant[F] {
    def contramap[A, B](fa: F[A])(f: B => A): F[B] = fn(fa.asInstanceOf[F[W1]], f.asInstanceOf[W2 => W1]).asInstanceOf[F[B]]
  }
}
