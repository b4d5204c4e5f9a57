package random

import java.io.Serializable

/**
 * This is xorwow PRNG implementation.
 *
 * It produces 32-bit values and in addition to five words of state has one word for the Weyl sequence.
 * See [nextInt] function for full description of the algorithm.
 */
internal class XorWowRandom(
        private var stateA: Int, private var stateB: Int, private var stateC: Int,
        private var stateD: Int, private var stateE: Int, private var addend: Int
) : RandomCore(), Serializable {

    init {
        // An all-zero xorshift state stays zero forever. The 64 warm-up draws mix seeds that have
        // few set bits.
        require(stateA or stateB or stateC or stateD or stateE != 0) { "Initial state must have at least one non-zero element." }
        repeat(64) { nextInt() }
    }

    /**
     * stateA is seed1 and stateE is seed1.inv(), and both cannot be zero, so this constructor
     * always passes the check.
     */
    constructor(seed1: Int, seed2: Int) : this(seed1, seed2, 0, 0, seed1.inv(), (seed1 shl 10) xor (seed2 ushr 4))

    override fun nextBits(bitCount: Int): Int =
            takeUpperBits(nextInt(), bitCount)

    public override fun nextInt(): Int {
        // Equivalent to C source:
        //
        // unsigned int t  = v;
        // unsigned int s  = w;

        // t ^= t >> 2;
        // t ^= t << 1;
        // t ^= s ^ (s << 4);

        // v = x;
        // x = y;
        // y = z;
        // z = w;
        // w = t;

        // d += 362437;
        // return t + d;

        val t = stateA
        var s = t xor (t ushr 2)
        stateA = stateB
        stateB = stateC
        stateC = stateD
        val w = stateE
        stateD = w
        s = s xor (s shl 1) xor w xor (w shl 4)
        stateE = s

        // This is the Weyl sequence step. Int overflow wraps, matching unsigned C arithmetic.
        addend += 362437
        return s + addend
    }
    companion object {}
}
