/*
 * Adapts a subclass-supplied java.util.Random to RandomCore, delegating int generation to it and
 * passing a raw nextInt through takeUpperBits for nextBits.
 */
package random

import java.util.Random

abstract class BaseRandom() : RandomCore() {
    internal abstract val random: Random

    public override fun nextBits(bitCount: Int): Int =
        takeUpperBits(random.nextInt(), bitCount)

    public override fun nextInt(): Int =
        random.nextInt()

    public override fun nextInt(until: Int) =
        random.nextInt(until)
}
