package core

/** The one value of a block that returns nothing (Kotlin's Unit), as app.coroutines names it. */
object Empty
