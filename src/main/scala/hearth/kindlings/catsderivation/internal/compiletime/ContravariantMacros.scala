/*
 * Macro entry point that rebuilds F and Contravariant[F] as macro-time types and hands them to
 * deriveContravariant.
 */
package hearth.kindlings.catsderivation.internal.compiletime

import hearth.MacroCommons
import hearth.std.StdExtensions
import scala.reflect.macros.blackbox

/** The macro bundle behind Contravariant.derived[F]. */
final class ContravariantMacros(val c: blackbox.Context) extends MacroCommons with StdExtensions with ContravariantMacrosImpl {

  def deriveContravariantImpl[F[_]](implicit F: c.WeakTypeTag[F[?]]): c.Tree = {
    val ctor = F.tpe.typeConstructor
    // List only supplies an argument, and typeConstructor drops it. Applying what is left to F's
    // constructor yields Contravariant[F].
    val contravariant = Type.of[cats.Contravariant[List]].tpe.typeConstructor
    deriveContravariant(new Type.Ctor1[F](ctor), new Type[cats.Contravariant[F]](c.universe.appliedType(contravariant, ctor))).tree
  }
}
