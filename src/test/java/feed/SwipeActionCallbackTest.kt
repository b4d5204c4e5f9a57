/*
 * Binds a FeedItemViewHolder to one feed item and calls SwipeActionCallback.onChildDraw directly
 * on a 1000×200 bitmap canvas. It checks that only upward drags and left swipes are permitted. It
 * also checks that a left swipe reports one seen toggle, and only when released past the
 * threshold. Every LocationService call answers null through a dynamic proxy, and the holder is
 * told it has no location permission.
 */
package feed

import ads.feed.FeedItemViewHolder
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.FrameLayout
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.Single
import location.LocationService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.ref.WeakReference
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class SwipeActionCallbackTest {
    @Test
    fun leftOnlySwipeTogglesSeenOnceWhenReleasedPastAQuarter() {
        val context = RuntimeEnvironment.getApplication()
        val noLocation = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(LocationService::class.java)) { _, _, _ -> null } as LocationService
        val holder = FeedItemViewHolder(FrameLayout(context),
            FeedItemViewHolder.Services(RelativeTimeFormatter(context), ImageTransformer.create { it }, WeakReference(null), noLocation),
            object : FeedItemViewHolder.ItemProperties {
                override fun hasLocationPermission() = false
                override fun getLastLocation() = null
            })
        // The item is bound through a Single that has already completed, so the holder has its
        // data before any swipe is drawn.
        holder.bindStream(Single.just(FeedItem(7, 0L, "Sofa", "", "Bern", null, null, false, null, false, false, null, null, null)))
        val toggles = mutableListOf<String>()
        val callback = SwipeActionCallback(context.resources, object : SwipeActionCallback.SwipeActionListener {
            override fun onLeftSwipeToggle(item: RecyclerView.ViewHolder, seen: Boolean) { toggles += "seen=$seen" }
            override fun onRightSwipeToggle(item: RecyclerView.ViewHolder, favourite: Boolean) { toggles += "favourite=$favourite" }
        }, false)
        val list = RecyclerView(context)
        // The expected flags are UP for dragging and LEFT for swiping, so right swipes (favourite)
        // are not offered with this setup.
        assertEquals(ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP, ItemTouchHelper.LEFT), callback.getMovementFlags(list, holder))

        val canvas = Canvas(Bitmap.createBitmap(1000, 200, Bitmap.Config.ARGB_8888))
        fun draw(dX: Float, active: Boolean) = callback.onChildDraw(canvas, list, holder, dX, 0f, ItemTouchHelper.ACTION_STATE_SWIPE, active)
        draw(-200f, true); draw(-200f, false)   // released before a quarter: nothing
        // Past the threshold, two active frames then two release frames must report exactly once,
        // so repeated frames on either side of the release add nothing.
        draw(-300f, true); draw(-300f, true); draw(-300f, false); draw(-300f, false)
        assertEquals(listOf("seen=true"), toggles)
    }
}
