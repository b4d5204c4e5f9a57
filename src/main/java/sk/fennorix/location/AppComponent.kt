package sk.fennorix.location

import ad.submit.AdListViewModel
import ad.submit.AdSubmitViewModel
import ad.submit.AdsViewModel
import ad.submit.MyAdsViewModel
import ad.submit.NotificationFilterViewModel
import adfilter.AdFilterRepository
import adfilter.FilterRepository
import ads.AdDisplayController
import analytics.Analytics
import ads.AdManager
import ads.InterstitialAdManager
import ads.RemoteConfigRepository
import app.joomla.JoomlaApi
import app.map.MapProvider
import app.ratedialog.ReviewRequester
import app.segments.AccountNameProvider
import app.segments.AppSettings
import app.segments.SegmentConfigStore
import signin.SignInProvider as GoogleSignInClient
import location.LocationService
import photopicker.ImagePreviewViewModel
import remote.RemoteRepository
import sk.fennorix.dzo.JoomlaApi.authorization.AuthenticatorActivity
import sk.fennorix.dzo.push_cloud_api.PushIdProvider
import sk.fennorix.dzo.uicontrollers.AboutFragment
import sk.fennorix.dzo.uicontrollers.DetailMessageFragment.DetailMessageViewModel
import sk.fennorix.dzo.uicontrollers.ModifyProfileFragment.ProfileViewModel
import sk.fennorix.dzo.uicontrollers.SettingsFragment

/**
 * Provide method names do not follow their return types. For example, provideSession returns a
 * FilterRepository. Choose methods by return type.
 */
interface AppComponent {
    fun provideSession(): FilterRepository
    fun provideLocationRepository(): InterstitialAdManager
    fun provideSettingsEditor(): SegmentConfigStore
    fun provideJsonParser(): AdFilterRepository
    fun provideApiClient(): GoogleSignInClient
    fun provideRemoteRepository(): RemoteRepository
    fun provideSettingsCache(): AccountNameProvider
    fun provideLocationTracker(): AdDisplayController
    fun provideSettingsStore(): AppSettings
    fun provideTaskScheduler(): AdManager
    fun providePushService(): PushIdProvider
    fun provideNetworkClient(): JoomlaApi
    fun provideAnalytics(): ReviewRequester
    fun provideAccountStore(): RemoteConfigRepository
    fun provideGeoCoder(): LocationService
    fun provideImageLoader(): MapProvider
    fun analytics(): Analytics

    /**
     * Each inject method takes the object to fill. Several parameter names say adapter, fragment
     * or activity while their types are view models, so match by parameter type. Every target type
     * needs its own method.
     */
    fun injectMessageAdapter(adapter: AdListViewModel)
    fun injectFeedAdapter(adapter: NotificationFilterViewModel)
    fun injectSettingsFragment(fragment: SettingsFragment)
    fun injectDetailMessage(viewModel: DetailMessageViewModel)
    fun injectModifyProfile(viewModel: ProfileViewModel)
    fun injectAuthenticator(activity: AuthenticatorActivity)
    fun injectImageView(activity: ImageViewActivity)
    fun injectDialogController(target: ImagePreviewViewModel)
    fun injectSyncService(viewModel: AdSubmitViewModel)
    fun injectMainActivity(target: UserViewModel)
    fun injectSyncWorker(viewModel: MyAdsViewModel)
    fun injectMapView(activity: MapViewActivity)
    fun injectAddressPicker(activity: AddressPickerActivity)
    fun injectAoiPicker(activity: AoiPickerActivity)
    fun injectListFragment(viewModel: AdsViewModel)
    fun injectAboutFragment(fragment: AboutFragment)
}
