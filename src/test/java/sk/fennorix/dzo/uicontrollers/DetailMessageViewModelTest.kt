/*
 * Exercises DetailMessageFragment.DetailMessageViewModel directly, without its fragment, in the CH
 * segment. Every model shares one LastMessageStorage, so a draft saved by one model is visible to
 * the next. A Proxy stands in for FilterRepository and only records markContacted calls. The send
 * test wires a real JoomlaApi to the local server and wraps the callback-style sendMessage in a
 * Completable, so both success and failure can be awaited.
 */
package sk.fennorix.dzo.uicontrollers

import adfilter.AccountNameProviderImpl
import adfilter.FilterRepository
import adfilter.LastMessageStorage
import androidx.lifecycle.SavedStateHandle
import app.joomla.JoomlaApi
import app.segments.AppSettings
import app.segments.Segment
import app.segments.SegmentConfigStore
import app.text.UserAgentHolder
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.Volley
import io.reactivex.Completable
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sk.fennorix.location.CountryConfigs
import testing.LocalServer
import testing.await

/** The message screen's view model: the draft per ad, and the send with its contacted mark. */
@RunWith(RobolectricTestRunner::class)
class DetailMessageViewModelTest {
    private val context = RuntimeEnvironment.getApplication()
    private val settings = AppSettings(context).apply { setSegment(Segment.CH) }
    private val drafts = LastMessageStorage(settings)
    /**
     * Collects the arguments of every markContacted call in call order, flattened into one list.
     */
    private val contacted = mutableListOf<Any>()
    /**
     * Every repository method returns null, markContacted included; only markContacted calls are
     * recorded.
     */
    private val repository = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(FilterRepository::class.java)) { _, method, args ->
        if (method.name == "markContacted") contacted.addAll(args)
        null
    } as FilterRepository

    /**
     * Only non-null arguments are set, so an omitted field keeps the model's starting value and
     * counts as empty for the draft restore.
     */
    private fun model(name: String? = null, email: String? = null, message: String? = null) =
        DetailMessageFragment.DetailMessageViewModel(SavedStateHandle()).apply {
            lastMessageStorage = drafts
            settings = this@DetailMessageViewModelTest.settings
            adsRepository = repository
            name?.let { setName(it) }
            email?.let { setEmail(it) }
            message?.let { setMessage(it) }
        }

    @Test
    fun draftFillsOnlyEmptyFieldsAndOnlyForItsOwnAd() {
        model("Ann", "ann@example.local", "Is it still there?").saveLastMessage(7)
        val typed = model(name = "Bob")
        // The draft for ad 7 fills the empty email and message but keeps the typed name "Bob";
        // restore returns true because a draft exists.
        assertTrue(typed.restoreLastMessage(7))
        assertEquals(listOf("Bob", "ann@example.local", "Is it still there?"),
            listOf(typed.nameLiveData.value, typed.emailLiveData.value, typed.messageLiveData.value))
        // No draft was saved for ad 8, so restore reports false and fills nothing.
        assertFalse(model().restoreLastMessage(8))
    }

    @Test
    fun sentMessageClearsTheDraftAndMarksTheAdContactedWhileAFailedOneKeepsTheDraft() {
        // Read for its side effect alone; the value is unused.
        LocalServer.url
        UserAgentHolder.userAgent = "test"
        val api = JoomlaApi(context, Volley.newRequestQueue(context, HurlStack()), settings,
            SegmentConfigStore(settings, CountryConfigs.instance), AccountNameProviderImpl(settings))
        val model = model("Ann", "ann@example.local", "Is the bookshelf still there?").apply { joomlaApi = api }
        // Saves the draft first, then maps the success callback to completion and the error
        // callback to an IllegalStateException, which await rethrows.
        fun send(adId: Int) = Completable.create { e ->
            model.saveLastMessage(adId)
            model.sendMessage(adId, { e.onComplete() }, { e.onError(IllegalStateException("send failed")) })
        }

        // A send for ad 999 fails: its draft stays and nothing is marked contacted.
        assertThrows(IllegalStateException::class.java) { send(999).await() }
        assertNotNull(drafts.getLastMessageFor(999))
        assertTrue(contacted.isEmpty())

        send(1).await()
        assertNull(drafts.getLastMessageFor(1))
        // After the successful send cleared the draft, markContacted was called once, with ad 1,
        // the segment and false.
        assertEquals(listOf(1, Segment.CH, false), contacted)
        assertTrue(LocalServer.get("/debug/state").contains("Is the bookshelf still there?"))
    }
}
