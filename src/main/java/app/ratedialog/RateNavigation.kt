package app.ratedialog

/** The rate dialog's page changes and answers, called from its pages' buttons. */
internal interface RateNavigation {
    fun onNegativeAnswer()

    fun onPositiveAnswer()

    fun onFeedbackAnswer()

    fun onLaterAnswer()

    fun onNeutralAnswer()

    fun showLikePage()

    fun showIntroPage()
}
