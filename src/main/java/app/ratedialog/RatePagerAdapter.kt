/*
 * Supplies the rate dialog's three fixed pages to a ViewPager2. Each position maps to a PageType
 * whose ordinal serves as the view type, and onCreateViewHolder inflates the layout for that type.
 * Each holder wires its buttons once in init to RateNavigation calls made through the weak
 * reference, so clicks do nothing once the navigation has been collected.
 */
package app.ratedialog

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference
import gratis.zu.verschenken.R

internal class RatePagerAdapter(
    private val navigationRef: WeakReference<RateNavigation>,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Declaration order matters: the ordinals are used as view types and line up with positions 0,
     * 1 and 2.
     */
    private enum class PageType {
        Dislike, Intro, Like
    }

    /**
     * The count is fixed; getItemViewType throws for any position outside 0..2.
     */
    override fun getItemCount(): Int = 3

    /**
     * Example: position 2 gives Like, whose ordinal 2 onCreateViewHolder matches to
     * rate_filter_like.
     */
    override fun getItemViewType(position: Int): Int = when (position) {
        0 -> PageType.Dislike
        1 -> PageType.Intro
        2 -> PageType.Like
        else -> throw IllegalStateException("unsupported position $position")
    }.ordinal

    /**
     * The pages carry no data, and click listeners are set once when each holder is created, so
     * nothing needs rebinding.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when {
            viewType == PageType.Intro.ordinal -> {
                val view = inflater.inflate(R.layout.rate_filter_intro, parent, false)
                IntroViewHolder(view)
            }
            viewType == PageType.Like.ordinal -> {
                val view = inflater.inflate(R.layout.rate_filter_like, parent, false)
                LikeViewHolder(view)
            }
            viewType == PageType.Dislike.ordinal -> {
                val view = inflater.inflate(R.layout.rate_filter_dislike, parent, false)
                DislikeViewHolder(view)
            }
            else -> throw IllegalStateException("Unknown view type $viewType")
        }
    }

    // region intro holder
    private inner class IntroViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        init {
            // On the intro page, "no" leads to the dislike page and "yes" to the like page.
            view.findViewById<View>(R.id.intro_no).setOnClickListener { onPrevClick(this@RatePagerAdapter, it) }
            view.findViewById<View>(R.id.intro_yes).setOnClickListener { onNextClick(this@RatePagerAdapter, it) }
        }

        private fun onPrevClick(adapter: RatePagerAdapter, view: View) {
            navigation.get()?.showDislikePage()
        }

        private fun onNextClick(adapter: RatePagerAdapter, view: View) {
            navigation.get()?.showLikePage()
        }
    }
    // endregion

    // region like holder
    private inner class LikeViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        init {
            // The like and dislike layouts both use the id no_thanks. Each holder looks it up in
            // its own inflated view, so the two buttons lead to different navigation calls.
            view.findViewById<View>(R.id.rate_now).setOnClickListener { onYesClick(this@RatePagerAdapter, it) }
            view.findViewById<View>(R.id.no_thanks).setOnClickListener { onNoClick(this@RatePagerAdapter, it) }
            view.findViewById<View>(R.id.later).setOnClickListener { onLaterClick(this@RatePagerAdapter, it) }
        }

        private fun onYesClick(adapter: RatePagerAdapter, view: View) {
            navigation.get()?.onRateNowAnswer()
        }

        private fun onNoClick(adapter: RatePagerAdapter, view: View) {
            navigation.get()?.onNoThanksAnswer()
        }

        private fun onLaterClick(adapter: RatePagerAdapter, view: View) {
            navigation.get()?.onLaterAnswer()
        }
    }
    // endregion

    // region dislike holder
    private inner class DislikeViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        init {
            // Here no_thanks maps to onDislikeNoThanksAnswer, not to the like page's
            // onNoThanksAnswer.
            view.findViewById<View>(R.id.no_thanks).setOnClickListener { onNoThanksClick(this@RatePagerAdapter, it) }
            view.findViewById<View>(R.id.send_feedback).setOnClickListener { onSendFeedbackClick(this@RatePagerAdapter, it) }
        }

        private fun onNoThanksClick(adapter: RatePagerAdapter, view: View) {
            navigation.get()?.onDislikeNoThanksAnswer()
        }

        private fun onSendFeedbackClick(adapter: RatePagerAdapter, view: View) {
            navigation.get()?.onSendFeedbackAnswer()
        }
    }
    // endregion

    private val navigation: WeakReference<RateNavigation> get() = navigationRef
}
