package ads

/**
 * This enum has no constants, so AdEvent.reason can only ever be null.
 */
enum class AdEventReason
