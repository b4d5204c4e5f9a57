package random

import java.util.Random

/** This is the implementation of [RandomCore] that is backed by a Java [Random] instance. */
internal class PlatformRandom : BaseRandom() {
    private val implStorage = RandomStorage()
    /**
     * Each read fetches the Random from implStorage, and the cast fails if it holds any other
     * type.
     */
    override val random get() = implStorage.get() as Random
}
