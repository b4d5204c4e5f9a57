package app.buffer

import oa.d_2

internal object EmptyArrays {
    @JvmField
    val empty = emptyArray<d_2>()
}
