/*
 * Keeps the logged-in account name in AppSettings and mirrors each change made through this class
 * into a BehaviorSubject, so a new observer first gets the latest name and then every later one.
 * Clearing stores null in settings but emits an empty string. getAccountName reads settings
 * directly, not the subject.
 */
package adfilter

import app.segments.AccountNameProvider
import app.segments.AppSettings
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.Observable

class AccountNameProviderImpl(private val settings: AppSettings) : AccountNameProvider {
    private val subject: BehaviorSubject<String> = BehaviorSubject.create()

    init {
        // RxJava subjects reject null, so a missing name is seeded as an empty string.
        emit(getAccountName() ?: "")
    }

    private fun emit(accountName: String) {
        subject.onNext(accountName)
    }

    override fun observe(): Observable<String> = subject

    override fun getAccountName(): String? {
        return settings.loggedInUser
    }

    override fun clearAccountName() {
        settings.loggedInUser = null

        emit("")
    }

    override fun setAccountName(accountName: String) {
        settings.loggedInUser = accountName

        emit(accountName)
    }
}
