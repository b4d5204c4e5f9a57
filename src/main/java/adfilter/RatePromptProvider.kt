/*
 * Implementations decide how the RatePrompt is built; callers only fetch it.
 */
package adfilter

import app.ratedialog.RatePrompt

/**
 * Supplies a ready-built RatePrompt for whoever shows the prompt.
 */
interface RatePromptProvider {
    fun getRatePrompt(): RatePrompt
}
