package ads.feed

/**
 * Turns a no-argument callback into an error handler; the Throwable is ignored.
 */
internal class AdLoadErrorCallback(

        private val cannotShowAdCb: () -> Unit

): (Throwable) -> Unit {

    override fun invoke(e: Throwable) {
        cannotShowAdCb()
    }

}
