/*
 * Extends the navigation host so that each attached child fragment is reported to an optional
 * ChildFragmentListener after the default attach handling.
 */
package sk.fennorix.dzo.uicontrollers

import androidx.fragment.app.Fragment

class NavHostFragment : androidx.navigation.fragment.NavHostFragment() {

    private var childListener: ChildFragmentListener? = null

    override fun onAttachFragment(childFragment: Fragment) {
        super.onAttachFragment(childFragment)
        childListener?.onChildFragmentAttached(this, childFragment)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Receives the host and the child that was just attached.
     */
    interface ChildFragmentListener {
        fun onChildFragmentAttached(host: NavHostFragment, child: Fragment)
    }

}
