/*
 * Runs ImagePreviewViewModel and AdImageReadyForUpload under Robolectric. The first test fills the
 * adapter with three local paths and one server image, removes entries by index, and checks where
 * each removed entry is recorded. The second test writes an empty payload and then a marker int to
 * a parcel, and reads both back.
 */
package photopicker

import adfilter.AdImageReadyForUpload
import android.os.Parcel
import androidx.lifecycle.SavedStateHandle
import app.segments.AdImage
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ImagePreviewViewModelTest {
    @Test
    fun removalsApplyInTurnAndSortServerImagesFromLocalOnes() {
        val dir = RuntimeEnvironment.getApplication().cacheDir
        val a = File(dir, "a.jpg").path
        // The thumbnail is expected at the picture's path plus _t, so only a.jpg gets one.
        File("${a}_t").writeText("thumbnail")
        val model = ImagePreviewViewModel(SavedStateHandle())
        model.adapter.setImages(arrayOf(AdImageReadyForUpload(text = a), AdImageReadyForUpload(data = AdImage(7, "ads/1/7.jpg")),
            AdImageReadyForUpload(text = "$dir/c.jpg"), AdImageReadyForUpload(text = "$dir/d.jpg")))
        // An existing thumbnail is shown; without one the picture itself is.
        assertEquals(listOf("${a}_t", null, "$dir/c.jpg", "$dir/d.jpg"), model.adapter.getItems().map { it.image?.thumbnail })

        // Index 2 counts in the list left after index 1 went: [a, c, d] loses d. Out of range: ignored.
        model.removeIndices(intArrayOf(1, 2, 5))
        assertEquals(listOf(a, "$dir/c.jpg"), model.adapter.getItems().map { it.image?.original })
        // The removed server image (id 7) is recorded by its id, while the removed local d.jpg
        // turns up in previewImages instead.
        assertEquals(setOf(7), model.removedImageIds)
        assertEquals(listOf("$dir/d.jpg"), model.adapter.previewImages.map { it.original })
    }

    @Test
    fun aPayloadWithNeitherPartComesBackFromAParcelAndLeavesWhatFollows() {
        val parcel = Parcel.obtain()
        AdImageReadyForUpload().writeToParcel(parcel, 0)
        // The marker after the payload shows that createFromParcel reads exactly what
        // writeToParcel wrote, no more and no less.
        parcel.writeInt(5)
        parcel.setDataPosition(0)
        val payload = AdImageReadyForUpload.createFromParcel(parcel)
        assertEquals(listOf(null, null, 5), listOf(payload.data, payload.text, parcel.readInt()))
    }
}
