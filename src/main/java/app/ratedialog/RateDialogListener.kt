package app.ratedialog

/** Receives the user's choice made in the rate dialog. */
interface RateDialogListener {
    /**
     * RateDialog calls one of these per answer, then dismisses itself.
     */
    fun onDeclined()

    fun onRateNow()

    fun onFeedbackRequested()

    fun onDismissed()
}
