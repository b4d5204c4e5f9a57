/*
 * Base random-number source: subclasses supply nextBits and nextInt, and nextInt(from, until)
 * derives a value in [from, until) from them without modulo bias. The Default companion forwards
 * every call to a platform instance from PlatformRandomLoader, and serializes to a marker that
 * resolves back to the companion.
 */
package random

import app.suppress.PlatformRandomLoader
import java.io.Serializable

public abstract class RandomCore {

    internal abstract fun nextBits(bitCount: Int): Int

    public abstract fun nextInt(): Int

    public open fun nextInt(until: Int): Int = nextInt(0, until)

    public open fun nextInt(from: Int, until: Int): Int {
        checkRangeBounds(from, until)

        val n = until - from

        return when {
            // n overflows negative when the range exceeds Int.MAX_VALUE. Int.MIN_VALUE, a span of
            // exactly 2^31, still passes as a power of two with 31 trailing zeros.
            n > 0 || n == Int.MIN_VALUE -> {
                // For n=8, 8 and -8 is 8, so nextBits(3) yields 0..7 directly.
                if ((n and -n) == n) { // n is a power of 2
                    from + nextBits(n.countTrailingZeroBits())
                } else {
                    var v: Int
                    do {
                        val bits = nextInt().ushr(1)
                        v = bits % n
                    } while (bits - v + (n - 1) < 0)
                    from + v
                }
            }
            else -> {
                // the range is greater than Int.MAX_VALUE
                var rnd: Int
                // For wide ranges, full ints are drawn until one lands in [from, until).
                do {
                  rnd = nextInt()
                } while (rnd !in from..<until)
                rnd
            }
        }
    }

    public companion object Default : RandomCore(), Serializable {
        private val defaultRandom: RandomCore = PlatformRandomLoader.instance.defaultPlatformRandom()

        // Deserializing always yields the shared default instance
        private object Serialized : Serializable {
            private fun readResolve(): Any = RandomCore
        }

        private fun writeReplace(): Any = Serialized

        override fun nextBits(bitCount: Int): Int = defaultRandom.nextBits(bitCount)

        override fun nextInt(): Int = defaultRandom.nextInt()

        override fun nextInt(until: Int): Int = defaultRandom.nextInt(until)

        override fun nextInt(from: Int, until: Int): Int = defaultRandom.nextInt(from, until)
    }
}
