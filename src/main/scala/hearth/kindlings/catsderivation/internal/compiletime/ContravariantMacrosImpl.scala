/*
 * Derives a cats.Contravariant instance at compile time for a type constructor F whose applied
 * types are case classes. It parses F[Int] and F[String], pairs their constructor fields by
 * position and sorts each one. Fields of identical type are kept unchanged, Function1 fields whose
 * argument type alone differs are recorded as contravariant, and any other shape aborts with an
 * UnsupportedFieldShape error. The recorded names then drive deriveContramapBody, which generates
 * the body of contramap by rebuilding F[B] from F[A]. Logging and error rendering depend on
 * shouldWeLogContravariantDerivation.
 */
package hearth
package kindlings
package catsderivation
package internal
package compiletime

import hearth.fp.effect.*
import hearth.fp.instances.*
import hearth.fp.syntax.*

import hearth.kindlings.catsderivation.internal.runtime.CatsDerivationFactories
import hearth.std.StdExtensions

trait ContravariantMacrosImpl extends CatsDerivationTimeout with CatsDerivationErrorSupport {
  this: MacroCommons & StdExtensions =>

  def deriveContravariant[F[_]](
      FCtor0: Type.Ctor1[F],
      ContravariantFType: Type[cats.Contravariant[F]]
  ): Expr[cats.Contravariant[F]] = {
    val macroName = "Contravariant.derived"

    // The policy check runs before any type is parsed, so a rejection aborts without field
    // analysis.
    enforceDerivationPolicyOrAbort(ContravariantFType.prettyPrint)

    // These are made implicit so that FCtor.apply and the quoted code below can resolve F and the
    // instance type.
    implicit val FCtor: Type.Ctor1[F] = FCtor0
    implicit val ContravariantFT: Type[cats.Contravariant[F]] = ContravariantFType

    Log
      .namedScope(s"Deriving Contravariant at: ${Environment.currentPosition.prettyPrint}") {
        MIO.scoped { runSafe =>
          // Int and String act as two distinct probe arguments: a field whose type differs between
          // F[Int] and F[String] mentions the type parameter.
          implicit val IntType: Type[Int] = ContravariantTypes.Int
          implicit val StringType: Type[String] = ContravariantTypes.String

          // Parse the applied types F[Int] and F[String] to extract constructor parameters
          val ccInt = runSafe(parseCaseClassMIO[F[Int]]("F[Int]", FCtor.apply[Int](IntType)))
          val ccString = runSafe(parseCaseClassMIO[F[String]]("F[String]", FCtor.apply[String](StringType)))
          // Parameters are flattened across all parameter lists, and the zip below pairs them by
          // position, ignoring the name on the F[String] side.
          val fieldsInt = ccInt.primaryConstructor.totalParameters.flatten.toList
          val fieldsString = ccString.primaryConstructor.totalParameters.flatten.toList

          // Categorize fields and collect contravariant field names
          // Compare two fields of the same name to find the type parameter usage pattern
          val contravariantFields = scala.collection.mutable.Set.empty[String]

          val Function1Ctor2 = Type.Ctor2.of[Function1]

          // Fields are checked in order, and contravariant names are added to the mutable set as a
          // side effect, so the set is read only after this runSafe returns.
          runSafe(fieldsInt.zip(fieldsString).traverse {
            case ((name, pInt), (_, pString)) =>
              val tInt = pInt.tpe.Underlying
              val tString = pString.tpe.Underlying

              // For example, a field label: String gives String on both sides and is kept, while a
              // field x: A gives Int against String and is rejected as covariant.
              if (tInt =:= tString) {
                // Invariant - same type in both, no need to map
                MIO.void
              } else if (tInt =:= IntType && tString =:= StringType) {
                // Direct type parameter - covariant position, not contravariant
                failDerivation(
                  CatsDerivationError.UnsupportedFieldShape(
                    "Contravariant",
                    name,
                    "the field uses the type parameter directly (covariant position) - Contravariant requires the type parameter to appear only in contravariant positions"
                  )
                )
              } else {
                // Check if it's a Function1[X, Y] pattern
                (Function1Ctor2.unapply(tInt), Function1Ctor2.unapply(tString)) match {
                  case (Some((arg1Int, arg2Int)), Some((arg1String, arg2String))) =>
                    // Compare argument types to determine position
                    // Function1[X, R]: contravariant if X changes, covariant if R changes
                    val firstArgChanges = !(arg1Int.Underlying =:= arg1String.Underlying)
                    val secondArgChanges = !(arg2Int.Underlying =:= arg2String.Underlying)

                    // For example, p: A => Boolean gives Int => Boolean against String => Boolean,
                    // so only the argument changes and the field is recorded. Boolean => A changes
                    // only the result and is rejected, and A => A changes both and is rejected.
                    if (firstArgChanges && !secondArgChanges) {
                      // Contravariant position - type param in first type arg only
                      contravariantFields += name
                      MIO.void
                    } else if (!firstArgChanges && secondArgChanges) {
                      // Covariant position - type param in return type only
                      failDerivation(
                        CatsDerivationError.UnsupportedFieldShape(
                          "Contravariant",
                          name,
                          "the field has the type parameter in covariant position (Function1 return type)"
                        )
                      )
                    } else {
                      // Both or neither changes - complex type or doesn't use type param
                      failDerivation(
                        CatsDerivationError.UnsupportedFieldShape(
                          "Contravariant",
                          name,
                          "the field has the type parameter in both positions of Function1"
                        )
                      )
                    }
                  // For example, a field xs: List[A] gives List[Int] against List[String], which
                  // is not a Function1 on either side, so it lands here.
                  case _ =>
                    // Nested type constructor that's not Function1
                    failDerivation(
                      CatsDerivationError.UnsupportedFieldShape(
                        "Contravariant",
                        name,
                        "the field contains a nested type constructor that is not Function1 - only Function1[A, R] fields and invariant fields are currently supported"
                      )
                    )
                }
              }
          }.void)

          // Snapshot after all fields processed
          val contravariantFieldSet: Set[String] = contravariantFields.toSet

          // Load standard extensions
          runSafe(Environment.loadStandardExtensions().toMIO(allowFailures = false).map(_ => ()))

          // W1 and W2 stand in for the source and target type arguments of contramap
          Expr.quote {
            // W1 and W2 are fixed types, so deriveContramapBody is specialised to them while the
            // lambda parameters fa and f are spliced in as expressions.
            CatsDerivationFactories.contravariantInstance[F] {
              (fa: F[CatsDerivationFactories.W1], f: CatsDerivationFactories.W2 => CatsDerivationFactories.W1) =>
                Expr.splice {
                  runSafe(
                    deriveContramapBody[F, CatsDerivationFactories.W1, CatsDerivationFactories.W2](
                      FCtor,
                      contravariantFieldSet,
                      Expr.quote(fa),
                      Expr.quote(f)
                    )
                  )
                }
            }
          }
        }
      }
      .flatTap(result => Log.info(s"Derived final result: ${result.prettyPrint}"))
      .runToExprOrFail(
        macroName,
        infoRendering = if (shouldWeLogContravariantDerivation) RenderFrom(Log.Level.Info) else DontRender,
        errorRendering = if (shouldWeLogContravariantDerivation) RenderFrom(Log.Level.Info) else DontRender,
        timeout = derivationTimeout
      ) { (errorLogs, errors) =>
        val errorsRendered = errors.map(e => s"  - ${e.getMessage}").mkString("\n")
        val hint = "Enable debug logging with: import hearth.kindlings.catsderivation.debug.logDerivationForCatsDerivation"
        // The collected logs are appended only when non-empty, and each error is rendered on its
        // own indented line before the hint.
        if (errorLogs.nonEmpty)
          s"Macro derivation failed:\n$errorsRendered\nlogs:\n$errorLogs\n$hint"
        else
          s"Macro derivation failed:\n$errorsRendered\n$hint"
      }
  }

  /**
   * Parses F[A] and F[B] together, reads each field value out of faExpr and builds an F[B] through
   * its primary constructor. Recorded contravariant fields are replaced by the field composed with
   * fExpr and typed as the same-named field of F[B]. All other fields pass through unchanged with
   * their F[A] type, which matches F[B] because their types did not vary between F[Int] and
   * F[String].
   */
  private def deriveContramapBody[F[_], A, B](
      FCtor: Type.Ctor1[F],
      contravariantFields: Set[String],
      faExpr: Expr[F[A]],
      fExpr: Expr[B => A]
  )(implicit AType: Type[A], BType: Type[B]): MIO[Expr[F[B]]] = {
    val FAType: Type[F[A]] = FCtor.apply[A]
    val FBType: Type[F[B]] = FCtor.apply[B]
    parseCaseClassMIO[F[A]]("F[A]", FAType)
      .parTuple(parseCaseClassMIO[F[B]]("F[B]", FBType))
      .flatMap { case (caseClass, caseClassB) =>
        val fields = caseClass.caseFieldValuesAt(faExpr).toList
        val fieldsB = caseClassB.primaryConstructor.totalParameters.flatten.toList
        // The lookup by name below relies on each recorded name also existing in F[B], since both
        // sides are the same case class.
        val fieldBTypes = fieldsB.map { case (name, param) => name -> param.tpe }.toMap

        val mappedFields: List[(String, Expr_??)] = fields.map { case (fieldName, fieldValue) =>
          import fieldValue.Underlying as FieldType
          val fieldExpr = fieldValue.value
          if (contravariantFields.contains(fieldName)) {
            // Contravariant: compose fieldExpr with fExpr
            // We generate: (b) => fieldExpr(f(b))
            val bField = fieldBTypes(fieldName)
            val bFieldType = bField.Underlying
            // For a field of type W1 => Boolean, bFieldType is W2 => Boolean, so the composition
            // is typed to fit the F[B] constructor.
            val composed = mkComposeExpr(fieldExpr, fExpr)(using bFieldType)
            (fieldName, composed.as_??(using bFieldType))
          } else {
            // Invariant: use as-is, unchanged
            (fieldName, fieldExpr.as_??)
          }
        }

        // The fields go in as a name-keyed map, and the map step keeps only the built expression.
        constructInstanceFree(caseClassB.primaryConstructor, "Constructor", "contramapped result", mappedFields.toMap)
          .map(_.value)
      }
  }

  /** Builds an expression that composes fExpr before fieldExpr: b => fieldExpr(fExpr(b)) */
  private def mkComposeExpr[Result](fieldExpr: Expr[Any], fExpr: Expr[Any])(implicit
      ResultType: Type[Result]
  ): Expr[Result] =
    // The generated code is b => field(f(b)), built through Any => Any casts. The casts check
    // nothing about the function's argument types, so correctness rests on the field
    // classification done earlier.
    Expr.quote {
      Expr
        .splice(fieldExpr)
        .asInstanceOf[Any => Any]
        .compose(Expr.splice(fExpr).asInstanceOf[Any => Any])
        .asInstanceOf[Result]
    }

  protected object ContravariantTypes {

    /**
     * Type.Lazy defers building these types until they are first used.
     */
    val Int: Type.Lazy[Int] = Type.Lazy(Type.of[Int])
    val String: Type.Lazy[String] = Type.Lazy(Type.of[String])

    val LogDerivation: Type[LogDerivation] = Type.of[LogDerivation]
  }

  /**
   * Logging is enabled by an implicit LogDerivation at the call site or by the typed setting
   * catsDerivation.logDerivation being true. A missing setting or a non-boolean value yields
   * false.
   */
  def shouldWeLogContravariantDerivation: Boolean = {
    implicit val LogDerivation: Type[LogDerivation] = ContravariantTypes.LogDerivation
    Expr.summonImplicit[LogDerivation].isDefined || {
      (for {
        data <- Environment.typedSettings.toOption
        catsDerivation <- data.get("catsDerivation")
        shouldLog <- catsDerivation.get("logDerivation").flatMap(_.asBoolean)
      } yield shouldLog).getOrElse(false)
    }
  }
}
