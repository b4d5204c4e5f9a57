package app.suppress

/** Holds the one ThrowableSuppressor (the Kotlin library's platform implementations) that RandomCore's default random comes from. */
internal object PlatformRandomLoader {
    val instance = ThrowableSuppressor()
}
