/*
 * Carries one ad lifecycle event type, with an optional reason and message.
 */
package ads

data class AdEvent(
    val value: AdEventType,
    val reason: AdEventReason? = null,
    val message: String? = null
)
