package ads

/**
 * reason and message default to null, so a bare type is a complete event.
 */
data class Event(
    val value: AdEventType,
    val reason: AdEventReason? = null,
    val message: String? = null
)
