/*
 * Shows a toast from a string resource after cancelling every toast this instance showed before,
 * so they don't queue up.
 */
package app.ui

import android.content.Context
import android.widget.Toast

class ToastManager() {
    private val activeToasts = mutableSetOf<Toast>()

    fun showToast(context: Context, messageId: Int, duration: Int) {
        activeToasts.forEach { it.cancel() }
        activeToasts.clear()

        val toast = Toast.makeText(context, messageId, duration)
        activeToasts.add(toast)
        toast.show()
    }
}
