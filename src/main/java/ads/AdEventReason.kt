package ads

/**
 * This enum has no constants, so Event.reason can only ever be null.
 */
enum class AdEventReason
