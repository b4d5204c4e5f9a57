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

    /**
     * Positions come from RatePagerAdapter: 0 dislike, 1 intro, 2 like.
     */
    private val pager: ViewPager2

    init {
        setContentView(R.layout.rate_dialog)
        pager = this.findViewById(R.id.pager)
        pager.adapter = RatePagerAdapter(WeakReference(this))
        // Opens on the middle intro page without animation, so the page on either side can be
        // reached from it.
        pager.setCurrentItem(1, false)
        // pages are changed only through the buttons, not by swiping
        pager.isUserInputEnabled = false
    }

    // region RateNavigation
    override fun onNegativeAnswer() {
        // The listener is held weakly. If it has been collected, the dialog still dismisses.
        listenerRef.get()?.onDismissed()
        dismiss()
    }

    override fun onPositiveAnswer() {
        listenerRef.get()?.onRateRequested()
        dismiss()
    }

    override fun onFeedbackAnswer() {
        listenerRef.get()?.onRateRequested()
        dismiss()
    }

    override fun showLikePage() {
        pager.currentItem = 2
    }

    override fun onLaterAnswer() {
        listenerRef.get()?.onFeedbackRequested()
        dismiss()
    }

    override fun onNeutralAnswer() {
        listenerRef.get()?.onRemindLater()
        dismiss()
    }

    override fun showIntroPage() {
        pager.currentItem = 0
    }
    // endregion
}
