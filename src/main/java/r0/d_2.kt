@file:JvmName("d_2")

package r0

import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment

/**
 * Extension form of NavHostFragment.findNavController, passing this fragment.
 */
fun Fragment.findNavController(): NavController =
        NavHostFragment.findNavController(this)
