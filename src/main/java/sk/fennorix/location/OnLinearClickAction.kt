/*
 * Throttled click action that forwards a distance-row tap to the live delegate.
 */
package sk.fennorix.location

internal class OnLinearClickAction(val view: SearchFilterView) : () -> Unit {

    override fun invoke() {
        notifyLinearDelegate()
    }

    fun notifyLinearDelegate() {
        view.delegate?.get()?.onDistanceClick()
    }
}
