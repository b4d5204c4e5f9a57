/*
 * Drives the app's ad placements against the local server. One test posts four extra ads so the
 * feed is long enough to show the banners after position 2 and position 7. It also checks that ad
 * requests carry the npa extra only when personalized ads are off. Another test opens an ad's
 * detail page and its picture viewer while moving lastInterstitialPresentationTime, to exercise
 * the interstitial's frequency rule. The last tests bind stub native-ad assets through the feed's
 * binders and check the title, the media height and the star rating.
 */
package ads

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import ads.feed.PromoType1ViewHolder
import ads.feed.PromoType3ViewBinder
import androidx.recyclerview.widget.RecyclerView
import app.segments.AppSettings
import com.google.ads.mediation.admob.AdMobAdapter
import gratis.zu.verschenken.R
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import sk.fennorix.location.ImageViewActivity
import sk.fennorix.location.MainActivity
import sk.fennorix.location.MainApplication
import sk.fennorix.dzo.nativelistwithads.StarRatingView
import testing.App
import testing.LocalServer

/** The ads stand-in's placeholders in the feed, on the detail page and before the image viewer. */
@RunWith(RobolectricTestRunner::class)
class AdSlotsTest {
    private val settings = AppSettings(RuntimeEnvironment.getApplication())

    /**
     * Sends a form POST, with a bearer token when one is given, and returns the body. On an error
     * status inputStream throws, so the calling test fails.
     */
    private fun post(path: String, form: String, token: String? = null): String =
        (URL(LocalServer.url + path).openConnection() as HttpURLConnection).run {
            requestMethod = "POST"; doOutput = true
            token?.let { setRequestProperty("Authorization", "Bearer $it") }
            outputStream.write(form.toByteArray()); inputStream.reader().readText()
        }

    /**
     * Searches depth first, v included, and returns the first view that matches, or null.
     */
    private fun find(v: View, p: (View) -> Boolean): View? =
        if (p(v)) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), p) } }

    private fun open(home: MainActivity, title: String) {
        val list = find(home.window.decorView) { it is RecyclerView }!! as RecyclerView
        val shown = { find(home.window.decorView) { it is TextView && it.text == title && it.isShown } }
        // Scrolls one position at a time until a shown TextView carries the title, waiting up to
        // 300 ms after each scroll.
        for (position in 0 until list.adapter!!.itemCount) if (shown() == null) list.scrollToPosition(position).also { App.settle(300) { shown() != null } }
        var row = shown()!!
        // Climbs from the title to the RecyclerView's direct child, which is the row that takes
        // the click.
        while (row.parent !is RecyclerView) row = row.parent as View
        row.performClick()
        // The detail page counts as open once its banner placeholder text appears.
        App.settle(5000) { App.texts(home).any { it.startsWith("Ad: local-banner-detail") } }
    }

    /** Opens the detail page's picture; returns the interstitial's text, if one showed. */
    private fun viewPicture(home: MainActivity): String? {
        find(home.window.decorView) { it.id == gratis.zu.verschenken.R.id.imageLayout && it.isShown }!!.performClick()
        // The dialog present before the click is kept, so it is not mistaken for a new
        // interstitial.
        val before = ShadowDialog.getLatestDialog()
        // The viewer is started by hand from the intent the click recorded, since Robolectric only
        // records started activities.
        val viewer = Robolectric.buildActivity(ImageViewActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        App.settle(500)
        // Only a dialog that is new and showing counts as an interstitial.
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it !== before && it.isShowing }
        val text = dialog?.let { App.texts(it.window!!.decorView).single() }
        dialog?.dismiss()
        // The viewer is torn down so the next call builds a fresh one.
        viewer.pause().stop().destroy()
        return text
    }

    @Test
    fun feedShowsBannersAfterTheConfiguredItemsAndRequestsCarryNpa() {
        // the local server's config: the large layout's first ad after 2 items, then every 4
        val token = Regex("\"auth\":\"(\\w+)\"").find(post("/api/users/login", "username=ben@example.local&password=ben-pass-2"))!!.groupValues[1]
        // Four extra ads make the feed reach at least 9 items, enough for a second banner.
        val ids = (1..4).map {
            val ad = post("/api/ads/ad", "title=Slot+test+$it&description=For+the+ad+slots&category_id=2", token)
            Regex("\"id\":(\\d+)").find(ad)!!.groupValues[1]
        }
        try {
            val home = App.home()
            val list = find(home.window.decorView) { it is RecyclerView }!! as RecyclerView
            App.settle(5000) { list.adapter!!.itemCount >= 9 }
            val types = (0 until list.adapter!!.itemCount).map { list.adapter!!.getItemViewType(it) }
            // View type 0 is a plain ad row. With the first banner after 2 items, it sits at
            // position 2. The next comes after 4 more items, at 2 + 1 + 4 = 7.
            assertEquals(listOf(2, 7), types.indices.filter { types[it] != 0 }.take(2))
            for ((position, unit) in listOf(2 to "Ad: local-banner-low-de", 7 to "Ad: local-banner-high-de")) {
                list.scrollToPosition(position)
                App.settle(3000) { list.findViewHolderForAdapterPosition(position)?.itemView?.let { unit in App.texts(it) } == true }
                assertTrue(unit, unit in App.texts(list.findViewHolderForAdapterPosition(position)!!.itemView))
            }
        } finally {
            // The posted ads are unpublished even after a failure, so later feeds look as seeded.
            ids.forEach { post("/debug/ads/$it", "published=0") }
        }
        // An anonymous subclass exposes createAdRequest for the test.
        val request = object : AdRequestBuilder(settings, MainApplication.requireComponent.provideLocationService()) {
            fun build() = createAdRequest()
        }
        // No npa extra is set while personalized ads are allowed. Switching them off sets npa to
        // "1".
        assertNull(request.build().getNetworkExtrasBundle(AdMobAdapter::class.java).getString("npa"))
        settings.isPersonalizedAdsEnabled = false
        assertEquals("1", request.build().getNetworkExtrasBundle(AdMobAdapter::class.java).getString("npa"))
    }

    @Test
    fun detailShowsItsBannerAndTheInterstitialKeepsToItsFrequency() {
        val home = App.home()
        open(home, "Child's bicycle")
        assertTrue("Ad: local-banner-detail-inner-de" in App.texts(home))
        // first run: the first interstitial is allowed six hours later
        assertNull(viewPicture(home))
        // The check only requires more than two hours ahead, which leaves slack around the exact
        // offset.
        assertTrue(settings.lastInterstitialPresentationTime > System.currentTimeMillis() + 2 * 3600_000L)

        // more than the configured 3 h since the last one: arriving home loads it, the viewer shows it once
        settings.lastInterstitialPresentationTime = System.currentTimeMillis() - 4 * 3600_000L
        home.onBackPressed()
        App.settle(1000)
        open(home, "Child's bicycle")
        assertEquals("Ad: local-interstitial-de", viewPicture(home))
        home.onBackPressed()
        App.settle(1000)
        open(home, "Child's bicycle")
        // The interstitial just shown reset the frequency clock, so the next viewer opening shows
        // none.
        assertNull(viewPicture(home))
    }

    /** A native ad's assets as the feed's binders read them; absent ones are null. */
    private class Assets(override val body: String? = "Body", override val starRating: Double? = null,
                         private val video: Boolean = false) : NativeAd.NativeAdAssets {
        override val headline: String? = "Headline"
        override val store: String? = null
        override val price: String? = null
        override val icon: Drawable? = null
        override val advertiser: String? = null
        override val callToAction: String? = null
        override val mediaAspectRatio: Float? = 2.5f
        override fun setMediaView(mediaSurface: ViewGroup, scaleType: ImageView.ScaleType) {}
        override fun setStarRatingView(view: View) {}
        override fun setAdvertiserView(view: View) {}
        override fun setStoreView(view: View) {}
        override fun setHeadlineView(view: View) {}
        override fun setIconView(view: View) {}
        override fun hasVideo() = video
        override fun hasOverlay() = false
        override fun setPriceView(view: View) {}
        override fun setCallToActionView(view: View) {}
        override fun setBodyView(btn: View) {}
    }

    private val context = RuntimeEnvironment.getApplication()

    private fun inflate(layout: Int) = LayoutInflater.from(context).inflate(layout, FrameLayout(context), false) as ViewGroup

    /**
     * Returns the fraction cutter's width and left margin, in px.
     */
    private fun cutter(stars: View) = (stars.findViewById<View>(R.id.starFractionCutter).layoutParams as FrameLayout.LayoutParams).let { listOf(it.width, it.leftMargin) }

    @Test
    fun type3AdWithoutABodyBindsWithAnEmptyTitle() {
        val ad = inflate(R.layout.feed_item_promotion_type3_nativead)
        // A body-less video ad must still bind and leave an empty title.
        PromoType3ViewBinder(inflate(R.layout.feed_item_promotion_type3), 720).bindView(ad, Assets(body = null, video = true))
        assertEquals("", ad.findViewById<TextView>(R.id.title).text.toString())
    }

    @Test
    fun type3AdInARowLaidOutNarrowerThanGivenSizesItsMediaByTheRow() {
        // The row is laid out 700 px wide, narrower than the 720 given to the binder.
        val row = inflate(R.layout.feed_item_promotion_type3).apply { layout(0, 0, 700, 400) }
        val ad = inflate(R.layout.feed_item_promotion_type3_nativead)
        PromoType3ViewBinder(row, 720).bindView(ad, Assets())
        // media 2.5:1 across the row's 700 px
        assertEquals(280, ad.findViewById<View>(R.id.mediaViewHolder).layoutParams.height)
    }

    @Test
    fun type1AdShowsAWholeNumberRatingAsThatManyStars() {
        val ad = inflate(R.layout.feed_item_promotion_type1_nativead)
        PromoType1ViewHolder.NativeAdBinder(ad).bindView(ad, Assets(starRating = 4.0))
        val stars = ad.findViewById<ViewGroup>(R.id.starRating)
        // Stars drawn as filled are counted by their colour filter, so a rating of 4.0 tints
        // exactly four.
        assertEquals(4, (0 until stars.childCount).count { (stars.getChildAt(it) as ImageView).colorFilter != null })
    }

    // At density 1.5 a 15 dp star is 22.5 px: rating 3.5 cuts 11 px after 67 px.
    @Test
    @Config(qualifiers = "hdpi")
    fun type1StarCutterFollowsAFractionalDensity() {
        val ad = inflate(R.layout.feed_item_promotion_type1_nativead)
        PromoType1ViewHolder.NativeAdBinder(ad).bindView(ad, Assets(starRating = 3.5))
        assertEquals(listOf(11, 67), cutter(ad))
    }

    @Test
    @Config(qualifiers = "hdpi")
    fun starRatingViewCutterFollowsAFractionalDensity() {
        // The standalone star view must cut at the same 11 px after 67 px as the type 1 binder.
        assertEquals(listOf(11, 67), cutter(StarRatingView(context).apply { setRating(3.5) }))
    }
}
