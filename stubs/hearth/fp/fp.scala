// Stand-in for the hearth library's effect and syntax (not served here): the members this project calls.
package hearth.fp

import scala.collection.mutable.ListBuffer
import scala.concurrent.TimeoutException
import scala.concurrent.duration.{Deadline, FiniteDuration}
import scala.util.control.ControlThrowable

package effect {

  /** A step that writes to the run's log and ends with a value or with every error met. */
  final class MIO[+A] private (private[effect] val run: MIO.Context => Either[List[Throwable], A]) {
    def flatMap[B](f: A => MIO[B]): MIO[B] = MIO(ctx => run(ctx).flatMap(f(_).run(ctx)))
    def map[B](f: A => B): MIO[B] = flatMap(a => MIO.pure(f(a)))
    def flatTap[B](f: A => MIO[B]): MIO[A] = flatMap(a => f(a).map(_ => a))
    def void: MIO[Unit] = map(_ => ())

    /** Runs both sides, keeping the errors of both. */
    def parTuple[B](that: MIO[B]): MIO[(A, B)] = MIO(ctx =>
      (run(ctx), that.run(ctx)) match {
        case (Right(a), Right(b)) => Right((a, b))
        case (a, b)               => Left(a.swap.getOrElse(Nil) ++ b.swap.getOrElse(Nil))
      }
    )

    /** The log and the result; a step that starts past the timeout fails with a timeout error. */
    def unsafeRun(name: String, timeout: FiniteDuration): (String, Either[List[Throwable], A]) = {
      val ctx = new MIO.Context(timeout.fromNow, s"$name did not finish within $timeout")
      val result = run(ctx)
      (ctx.logs.mkString("\n"), result)
    }
  }

  object MIO {
    final class Context(val deadline: Deadline, val timeoutMessage: String) { val logs = ListBuffer.empty[String]; var depth = 0 }

    private[effect] def apply[A](step: Context => Either[List[Throwable], A]): MIO[A] = new MIO(ctx =>
      if (ctx.deadline.isOverdue()) Left(List(new TimeoutException(ctx.timeoutMessage))) else step(ctx)
    )
    def pure[A](value: A): MIO[A] = MIO(_ => Right(value))
    def fail(error: Throwable): MIO[Nothing] = MIO(_ => Left(List(error)))
    def void: MIO[Unit] = pure(())

    trait RunSafe { def apply[A](mio: MIO[A]): A }

    /** `runSafe(mio)` returns mio's value, or leaves the scope with mio's errors. */
    def scoped[A](body: RunSafe => A): MIO[A] = MIO { ctx =>
      final class Failed(val errors: List[Throwable]) extends ControlThrowable
      try Right(body(new RunSafe { def apply[B](mio: MIO[B]): B = mio.run(ctx).fold(e => throw new Failed(e), identity) }))
      catch { case failed: Failed => Left(failed.errors) }
    }
  }

  object Log {
    sealed trait Level
    object Level { case object Info extends Level }

    def info(message: String): MIO[Unit] = MIO(ctx => Right(ctx.logs += "  " * ctx.depth + message)).void

    /** Logs the name, with the scope's own entries indented under it. */
    def namedScope[A](name: String)(mio: MIO[A]): MIO[A] = info(name).flatMap { _ =>
      MIO { ctx => ctx.depth += 1; try mio.run(ctx) finally ctx.depth -= 1 }
    }
  }

  /** Which log entries a finished run shows: from a level on (Info is the only one), or none. */
  sealed trait Rendering
  final case class RenderFrom(level: Log.Level) extends Rendering
  case object DontRender extends Rendering
}

/** Type class instances: the stand-in's traverse needs none. */
object instances

object syntax {
  implicit class TraverseOps[A](private val list: List[A]) extends AnyVal {
    import effect.MIO

    /** Runs f on every element, keeping the errors of all that fail. */
    def traverse[B](f: A => MIO[B]): MIO[List[B]] =
      list.foldLeft(MIO.pure(List.empty[B]))((acc, a) => acc.parTuple(f(a)).map { case (bs, b) => b :: bs }).map(_.reverse)
  }
}
