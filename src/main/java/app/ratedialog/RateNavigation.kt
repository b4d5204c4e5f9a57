/*
 * Pages call these on their host either to switch to the like or dislike page or to report one of
 * five answers.
 */
package app.ratedialog

/** The rate dialog's page changes and answers, called from its pages' buttons. */
internal interface RateNavigation {
    fun onLaterAnswer()

    fun onDislikeNoThanksAnswer()

    fun onNoThanksAnswer()

    fun onSendFeedbackAnswer()

    fun onRateNowAnswer()

    fun showLikePage()

    fun showDislikePage()
}
