// Stand-in for the hearth library's MacroCommons (not served here): the members this project calls, on Scala 2.
package hearth

import hearth.fp.effect.*
import scala.annotation.unchecked.uncheckedVariance as uv
import scala.collection.immutable.ListMap
import scala.concurrent.duration.FiniteDuration
import scala.language.experimental.macros
import scala.reflect.macros.blackbox

trait MacroCommons {
  val c: blackbox.Context
  import Expr.u

  final class Type[A](val tpe: c.Type) {
    def prettyPrint: String = tpe.toString
    def =:=(that: Type[?]): Boolean = tpe =:= that.tpe
  }
  object Type {
    def of[A](implicit A: Type[A]): Type[A] = A
    implicit def fromTag[A](implicit A: c.WeakTypeTag[A]): Type[A] = new Type(A.tpe)

    // A Type is cheap to build here, so a lazy one is built at once.
    type Lazy[A] = Type[A]
    def Lazy[A](tpe: Type[A]): Lazy[A] = tpe

    final class Ctor1[F[_]](val ctor: c.Type) {
      def apply[A](implicit A: Type[A]): Type[F[A]] = new Type(u.appliedType(ctor, A.tpe))
    }
    final class Ctor2[F[_, _]](symbol: c.Symbol) {
      def unapply(t: Type[?]): Option[(??, ??)] = Some(t.tpe.dealias).collect {
        case d if d.typeSymbol == symbol => (existential(d.typeArgs(0)), existential(d.typeArgs(1)))
      }
    }
    object Ctor2 { def of[F[_, _]](implicit F: c.WeakTypeTag[F[Any, Any]]): Ctor2[F] = new Ctor2(F.tpe.typeSymbol) }
  }

  trait ?? { type Underlying; implicit val Underlying: Type[Underlying] }
  trait Expr_?? extends ?? { val value: Expr[Underlying] }
  private def existential[A](t: c.Type): ?? = {
    val ty = new Type[A](t)
    new ?? { type Underlying = A; implicit val Underlying: Type[A] = ty }
  }

  final class Expr[+A](val tree: c.Tree) {
    def prettyPrint: String = u.showCode(tree)
    def as_??(implicit A: Type[A @uv]): Expr_?? { type Underlying = A @uv } = new Expr_?? {
      type Underlying = A @uv
      implicit val Underlying: Type[A @uv] = A
      val value: Expr[A @uv] = Expr.this
    }
  }
  object Expr {
    val u: c.universe.type = c.universe
    def apply[A](tree: c.Tree): Expr[A] = new Expr(tree)
    /** Code that builds body's tree while the macro runs; Expr.splice(e) in body stands for e's tree. */
    def quote[A](body: A): Expr[A] = macro QuoteMacros.quote[A]
    def splice[A](expr: Expr[A]): A = sys.error("Expr.splice is only valid inside Expr.quote")
    def summonImplicit[A](implicit A: Type[A]): Option[Expr[A]] =
      Some(c.inferImplicitValue(A.tpe, silent = true)).filter(_.nonEmpty).map(new Expr(_))

    // Called by the code that quote generates.
    def tpe[A](implicit A: Type[A]): c.Type = A.tpe
    def ctor[F[_]](implicit F: Type.Ctor1[F]): c.Type = F.ctor
    def static(fullName: String): c.Tree =
      fullName.split('.').foldLeft[c.Tree](u.Ident(u.termNames.ROOTPKG))((q, name) => u.Select(q, u.TermName(name)))
  }

  final class Parameter(val tpe: ??)

  final class CaseClass[A] private (tpe: Type[A]) {
    val primaryConstructor = new CaseClass.Constructor(tpe, tpe.tpe.typeSymbol.asClass.primaryConstructor)

    def caseFieldValuesAt(expr: Expr[A]): List[(String, Expr_??)] =
      primaryConstructor.totalParameters.head.toList.map { case (name, param) =>
        val t = param.tpe
        name -> new Expr[t.Underlying](u.Select(expr.tree, u.TermName(name))).as_??(t.Underlying)
      }
  }
  object CaseClass {
    def parse[A](tpe: Type[A]): Option[CaseClass[A]] =
      Some(tpe.tpe.typeSymbol).filter(s => s.isClass && s.asClass.isCaseClass).map(_ => new CaseClass(tpe))

    final class Constructor[A](val resultType: Type[A], symbol: c.Symbol) {
      /** The parameter lists, typed as seen from A. */
      val totalParameters: List[ListMap[String, Parameter]] = symbol.typeSignatureIn(resultType.tpe).paramLists
        .map(ps => ListMap.from(ps.map(p => p.name.toString -> new Parameter(existential(p.typeSignature)))))

      /** `new A(...)` with the arguments named after its parameters, or which are missing. */
      def apply(arguments: Map[String, Expr_??]): Either[String, Expr[A]] =
        totalParameters.flatMap(_.keys).filterNot(arguments.contains) match {
          case Nil =>
            val init: c.Tree = u.Select(u.New(u.TypeTree(resultType.tpe)), u.termNames.CONSTRUCTOR)
            Right(new Expr(totalParameters.foldLeft(init)((f, ps) => u.Apply(f, ps.keys.toList.map(arguments(_).value.tree)))))
          case missing => Left(s"no argument for ${missing.mkString(", ")}")
        }
    }
  }

  object Environment {
    object currentPosition {
      def prettyPrint: String = { val p = c.enclosingPosition; s"${p.source.path}:${p.line}:${p.column}" }
    }

    /** The -Xmacro-settings entries a.b=value as nested data: get("a"), then get("b"), then its value. */
    final class Data(val entries: List[(List[String], String)]) {
      def get(key: String): Option[Data] = Some(new Data(entries.collect { case (`key` :: path, v) => (path, v) })).filter(_.entries.nonEmpty)
      def asBoolean: Option[Boolean] = entries.collectFirst { case (Nil, v) => v }.flatMap(_.toBooleanOption)
    }
    def typedSettings: Either[String, Data] =
      Right(new Data(c.settings.map { s => val (k, v) = s.span(_ != '='); (k.split('.').toList, v.drop(1)) }))

    /** The stand-in's StdExtensions brings no extension: there is nothing to load or to fail. */
    def loadStandardExtensions(): NoExtensions.type = NoExtensions
    object NoExtensions { def toMIO(allowFailures: Boolean): MIO[Unit] = MIO.void }
  }

  implicit final class MIOExprOps[A](mio: MIO[Expr[A]]) {
    /** On success the log is an info if infoRendering asks; errors abort with render(log or "", errors). */
    def runToExprOrFail(macroName: String, infoRendering: Rendering, errorRendering: Rendering, timeout: FiniteDuration)(
        render: (String, List[Throwable]) => String
    ): Expr[A] = mio.unsafeRun(macroName, timeout) match {
      case (log, Right(expr)) =>
        if (infoRendering != DontRender) c.info(c.enclosingPosition, log, force = true)
        expr
      case (log, Left(errors)) => c.abort(c.enclosingPosition, render(if (errorRendering != DontRender) log else "", errors))
    }
  }
}
