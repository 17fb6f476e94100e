// Stand-in for the hearth library's standard extensions (hearth itself is not served here): it brings none.
package hearth.std

trait StdExtensions { this: hearth.MacroCommons => }
