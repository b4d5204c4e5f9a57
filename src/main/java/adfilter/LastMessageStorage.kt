/*
 * Remembers one last message for a single id and forgets it whenever the settings report a segment
 * change.
 */
package adfilter

import app.segments.AppSettings
import io.reactivex.disposables.Disposable

class LastMessageStorage(settings: AppSettings) {
    private var lastMessage: LastMessage? = null ;

    class LastMessage(val id: Int, val name: String?, val email: String?, val message: String?)

    /**
     * Any segment change drops the stored message, since it belonged to the previous segment.
     */
    private val subscription: Disposable = settings.segmentObservable.subscribe {
        reset()
    }

    /**
     * Returns null when the stored message is for a different id.
     */
    fun getLastMessageFor(id: Int): LastMessage? {
        return lastMessage?.takeIf { it.id == id }
    }

    fun reset() {
        lastMessage = null
    }

    /**
     * Replaces any stored message, so getLastMessageFor then returns null for the previous id.
     */
    fun setLastMessage(message: LastMessage) {
        lastMessage = message
    }
}
