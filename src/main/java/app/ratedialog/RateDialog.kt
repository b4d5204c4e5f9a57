/*
 * A dialog that hosts a three-page ViewPager2 (dislike, intro, like) and opens on the intro page.
 * As the RateNavigation, it either switches pages or reports the final answer to the weakly held
 * listener and then dismisses itself. If the listener has been collected, the answer is dropped
 * but the dialog still closes.
 */
package app.ratedialog

import android.app.Activity
import android.app.Dialog
import androidx.viewpager2.widget.ViewPager2
import java.lang.ref.WeakReference
import gratis.zu.verschenken.R

/** Dialog that presents Rate controls. */
internal class RateDialog(
    activity: Activity,
    private val listenerRef: WeakReference<RateDialogListener>,
) : Dialog(activity), RateNavigation {

    private val pager: ViewPager2

    init {
        setContentView(R.layout.rate_dialog)
        pager = this.findViewById(R.id.pager)
        // The adapter gets only a weak reference to this dialog as its navigation.
        pager.adapter = RatePagerAdapter(WeakReference(this))
        // Position 1 is the intro page in the adapter's mapping; false skips the scroll animation.
        pager.setCurrentItem(1, false)
        // pages are changed only through the buttons, not by swiping
        pager.isUserInputEnabled = false
    }

    // region RateNavigation
    override fun onLaterAnswer() {
        listenerRef.get()?.onDismissed()
        dismiss()
    }

    /**
     * Both "no thanks" buttons, on the dislike page and the like page, report onDeclined, so the
     * listener can't tell them apart.
     */
    override fun onDislikeNoThanksAnswer() {
        listenerRef.get()?.onDeclined()
        dismiss()
    }

    override fun onNoThanksAnswer() {
        listenerRef.get()?.onDeclined()
        dismiss()
    }

    override fun showLikePage() {
        pager.currentItem = 2
    }

    override fun onSendFeedbackAnswer() {
        listenerRef.get()?.onFeedbackRequested()
        dismiss()
    }

    override fun onRateNowAnswer() {
        listenerRef.get()?.onRateNow()
        dismiss()
    }

    override fun showDislikePage() {
        pager.currentItem = 0
    }
    // endregion
}
