/*
 * Ad lifecycle event kinds; toEvent wraps one in a bare AdEvent.
 */
package ads

enum class AdEventType {
    Load,
    FailedToLoad,
    Impression,
    Open,
    Close,
    Click;

    fun toEvent() = AdEvent(this)
}
