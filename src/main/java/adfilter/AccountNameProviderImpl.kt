package adfilter

import app.segments.AccountNameProvider
import app.segments.AppSettings
import ga.a_2
import j9.o_2

class AccountNameProviderImpl(private val settings: AppSettings) : AccountNameProvider {
    private val subject: a_2<String> = a_2.N()

    /**
     * Seeds the subject so new observers get the current name; when no user is logged in, an empty
     * string is emitted.
     */
    init {
        emit(getAccountName() ?: "")
    }

    private fun emit(accountName: String) {
        subject.e(accountName)
    }

    override fun observe(): o_2<String> = subject

    override fun getAccountName(): String? {
        return settings.loggedInUser
    }

    /**
     * After logout observers receive an empty string, not null.
     */
    override fun clearAccountName() {
        settings.loggedInUser = null

        emit("")
    }

    override fun setAccountName(accountName: String) {
        settings.loggedInUser = accountName

        emit(accountName)
    }
}
