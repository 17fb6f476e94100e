// Stand-in for the hearth library's Expr.quote on Scala 2 (not served here).
package hearth

import scala.reflect.macros.blackbox

final class QuoteMacros(val c: blackbox.Context) {
  import c.universe.*

  def quote[A: c.WeakTypeTag](body: Tree): Tree = {
    val expr = c.prefix.tree
    val u = q"$expr.u"
    def name(n: Name) = q"$u.TermName(${n.toString})"
    // Type parameters come from the implicit Type or Type.Ctor1 in scope, other types from their tags.
    def tpe(t: Type): Tree =
      if (t.typeSymbol.isParameter && t.typeArgs.nonEmpty) q"$u.appliedType($expr.ctor[${t.typeConstructor}], ..${t.typeArgs.map(tpe)})"
      else if (t.typeParams.nonEmpty) q"$expr.ctor[$t]"
      else q"$expr.tpe[$t]"
    def build(t: Tree, owner: Symbol): Tree = t match {
      case Apply(TypeApply(s, _), List(e)) if s.symbol.fullName == "hearth.MacroCommons.Expr.splice" =>
        q"${c.internal.changeOwner(e, owner, c.internal.enclosingOwner)}.tree" // e leaves the lambda it was typed in
      case _ if t.symbol != null && (t.symbol.isPackage || t.symbol.isModule && t.symbol.isStatic) => q"$expr.static(${t.symbol.fullName})"
      case Select(q, n)        => q"$u.Select(${build(q, owner)}, ${name(n)})"
      case Apply(f, args)      => q"$u.Apply(${build(f, owner)}, List(..${args.map(build(_, owner))}))"
      case TypeApply(f, targs) => q"$u.TypeApply(${build(f, owner)}, List(..${targs.map(a => q"$u.TypeTree(${tpe(a.tpe)})")}))"
      case Function(params, b) =>
        val ps = params.map(p => q"$u.ValDef($u.Modifiers($u.Flag.PARAM), ${name(p.name)}, $u.TypeTree(${tpe(p.tpt.tpe)}), $u.EmptyTree)")
        q"$u.Function(List(..$ps), ${build(b, t.symbol)})"
      case Ident(n) => q"$u.Ident(${name(n)})"
      case _        => c.abort(t.pos, s"Expr.quote does not support ${showRaw(t)}")
    }
    q"$expr.apply[${weakTypeOf[A]}](${build(body, c.internal.enclosingOwner)})"
  }
}
