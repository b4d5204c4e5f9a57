package app.suppress

/** The last element a progression from start towards end by step reaches (the Kotlin library's, which keeps it internal). */
fun getProgressionLastElement(start: Int, end: Int, step: Int): Int =
    kotlin.ranges.IntProgression.fromClosedRange(start, end, step).last
