/*
 * Holds state for a user-facing screen. It exposes the injected repositories through accessor
 * functions, keeps a menu adapter built on the saved state, publishes the logged-in user's profile
 * as LiveData, and persists a navigation flag. Tracking starts only when observeLoggedInUser is
 * called: an empty account name clears the profile, and any other name reloads it. All Rx
 * subscriptions are collected and disposed in onCleared.
 */
package sk.fennorix.location

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import adfilter.AdFilterRepository
import adfilter.FilterRepository
import ads.AdManager
import app.joomla.JoomlaApi
import app.segments.AccountNameProvider
import app.segments.AppSettings
import app.segments.SegmentConfigStore
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import app.network.ProfileRequest.UserProfile

class UserViewModel(private val savedState: SavedStateHandle)
    : ViewModel() {

    @Inject
    lateinit var joomlaApi: JoomlaApi

    @Inject
    lateinit var segmentConfigurationManager: SegmentConfigStore

    @Inject
    lateinit var adFilterModel: AdFilterRepository

    @Inject
    lateinit var settings: AppSettings

    @Inject
    lateinit var dataStore: AdManager

    @Inject
    lateinit var adsRepository: FilterRepository

    @Inject
    lateinit var loggedInUserProvider: AccountNameProvider

    val menuAdapter = MainMenuAdapter(savedState)

    fun menuAdapter() = menuAdapter

    fun settings() = settings

    fun adFilterModel() = adFilterModel

    fun filterRepository() = adsRepository

    private val disposables = CompositeDisposable()

    val userInfo = MutableLiveData<UserProfile?>(null)

    /**
     * Any non-null account name counts as logged in.
     */
    fun isLoggedIn() = loggedInUserProvider.getAccountName() != null

    fun observeLoggedInUser() {
        val disposable = loggedInUserProvider.observe().subscribe { loggedInUser ->
            if (loggedInUser.isEmpty()) {
                userInfo.value = null
            } else {
                reloadUserInfo()
            }
        }
        disposables.addDisposable(disposable)
    }

    override fun onCleared() {
        // Disposing cancels the account observation and any profile load still in progress.
        disposables.dispose()

        super.onCleared()
    }

    fun reloadUserInfo() {
        // With no account, the current profile value is left unchanged.
        loggedInUserProvider.getAccountName() ?: return
        // Only the first load goes to the network; once a profile is present, a reload takes the
        // cached copy instead.
        if (userInfo.value == null) {
            // Load errors are ignored; the profile simply stays empty
            val d = joomlaApi.getUserInfo(-1).subscribe({ userInfo.value = it }, {})
            disposables.addDisposable(d)

        } else {
            userInfo.value = joomlaApi.getCachedUserInfo()
        }
    }

    /**
     * The value is stored in the SavedStateHandle, so it survives process recreation, and it
     * defaults to false when absent.
     */
    var isGoingToMyProfile: Boolean
        get() = savedState.get<Boolean>("goingToMyProfile") ?: false
        set(value) = savedState.set("goingToMyProfile", value)
}
