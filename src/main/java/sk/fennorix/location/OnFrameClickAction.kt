/*
 * Throttled click action that forwards a category-frame tap to the live delegate.
 */
package sk.fennorix.location

internal class OnFrameClickAction(val view: SearchFilterView) : () -> Unit {

    override fun invoke() {
        notifyFrameDelegate()
    }

    fun notifyFrameDelegate() {
        view.delegate?.get()?.onCategoriesClick()
    }
}
