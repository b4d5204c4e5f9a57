/*
 * Because this is a fun interface, a lambda with two parameters converts to it directly.
 */
package lambdas

/** A function of two arguments (Kotlin's Function2), as app.coroutines names it. */
fun interface TwoArgFunction<in P1, in P2, out R> {
    fun invoke(p1: P1, p2: P2): R
}
