/*
 * Prepares text for search matching by decomposing it to NFD, removing combining marks and
 * newlines, then lowercasing in the default locale. For example, "Ébé" becomes "ebe", and null
 * stays null.
 */
package app.text

import java.text.Normalizer

object TextNormalizer {
  private fun stripDiacritics(s: String): String {
    val norm = Normalizer.normalize(s, Normalizer.Form.NFD)
    val pattern = "[\\p{InCombiningDiacriticalMarks}\\n]".toRegex()
    return pattern.replace(norm, "")
  }

  fun String?.normalizeForSearch() =
    this?.let {
      stripDiacritics(it).lowercase(java.util.Locale.getDefault())
    }
}
