/*
 * Tints or untints an EditText's background. When tint is true, the color resource is resolved and
 * applied with SRC_IN; when false, any filter is removed.
 */
package app.text

import android.graphics.PorterDuff
import android.widget.EditText
import androidx.core.content.ContextCompat

object EditTextTinter {
  fun applyTint(editText: EditText, tint: Boolean, color: Int) {
    if (tint) {
      editText.background.setColorFilter(
        ContextCompat.getColor(editText.context, color),
        PorterDuff.Mode.SRC_IN
      )
    } else {
      editText.background.clearColorFilter()
    }
  }
}
