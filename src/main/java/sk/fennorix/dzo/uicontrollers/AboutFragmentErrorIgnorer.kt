/*
 * Error handler for AboutFragment's review request; it discards every Throwable.
 */
package sk.fennorix.dzo.uicontrollers

internal object AboutFragmentErrorIgnorer : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
    }
}
