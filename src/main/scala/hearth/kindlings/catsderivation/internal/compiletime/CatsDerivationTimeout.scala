package hearth.kindlings.catsderivation.internal.compiletime

import scala.concurrent.duration.*

trait CatsDerivationTimeout {

  /** How long one derivation may run: past it, the derivation fails with a timeout error. */
  def derivationTimeout: FiniteDuration = 10.seconds
}
