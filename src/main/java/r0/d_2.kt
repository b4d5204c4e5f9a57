@file:JvmName("d_2")

package r0

import androidx.fragment.app.Fragment
import p0.k_2

/**
 * Extension form of f_2.t.a, passing this fragment.
 */
fun Fragment.a(): k_2 =
        f_2.t.a(this)
