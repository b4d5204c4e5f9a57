/*
 * Creates the shared PlatformImplementations on first access to this object and keeps it for the
 * life of the process.
 */
package app.suppress

/** Holds the one PlatformImplementations (as in the Kotlin library, which keeps its own internal) that RandomCore's default random comes from. */
internal object PlatformRandomLoader {
    val instance = PlatformImplementations()
}
