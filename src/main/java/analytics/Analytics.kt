/*
 * Defines the fixed set of event names the app can record, and the single call that logs one event
 * with optional parameters.
 */
package analytics

import android.os.Bundle

/**
 * The app's event logger; AnalyticsImpl writes the events to the log.
 */
interface Analytics {

    /**
     * The entry names are lowercase because each name is written out as the event text.
     */
    @Suppress("EnumEntryName")
    enum class Event {
        notification_click,
        show_detail,
        share_button_clicked,
        logged_in_with_password,
        logged_in_with_google,
        logged_in_with_facebook,
        paid_ad,
        network_error,
        debug_notification_err_decoding_data
    }

    fun logEvent(event: Event, params: Bundle?)
}
