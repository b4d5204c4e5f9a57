/*
 * Keeps the account name in one place: readers can fetch it once with getAccountName or follow its
 * changes through observe.
 */
package app.segments

import io.reactivex.Observable

/**
 * The name of the logged-in account, kept in AppSettings (adfilter.AccountNameProviderImpl).
 */
interface AccountNameProvider {
    /** Emits the current name, and an empty string once nobody is logged in. */
    fun observe(): Observable<String>

    fun getAccountName(): String?

    fun clearAccountName()

    fun setAccountName(accountName: String)
}
