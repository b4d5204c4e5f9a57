/*
 * Throttled click action that forwards a location-button tap to the live delegate.
 */
package sk.fennorix.location

internal class OnButtonClickAction(val view: SearchFilterView) : () -> Unit {

    override fun invoke() {
        notifyButtonDelegate()
    }

    fun notifyButtonDelegate() {
        view.delegate?.get()?.onCurrentLocationClick()
    }
}
