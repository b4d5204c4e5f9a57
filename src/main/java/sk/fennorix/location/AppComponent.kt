/*
 * Declares one access point for app-wide services. The provide methods return shared objects by
 * type: repositories, ad managers, sign-in, push, network, location, map, review and analytics.
 * The inject methods fill the fields of view models, fragments and activities that already exist.
 * An implementation of this interface decides how each object is built and whether calls share one
 * instance; callers depend only on the interface.
 */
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
import location.LocationService
import photopicker.ImagePreviewViewModel
import remote.RemoteRepository
import signin.SignInProvider
import sk.fennorix.dzo.JoomlaApi.authorization.AuthenticatorActivity
import sk.fennorix.dzo.push_cloud_api.PushIdProvider
import sk.fennorix.dzo.uicontrollers.AboutFragment
import sk.fennorix.dzo.uicontrollers.DetailMessageFragment.DetailMessageViewModel
import sk.fennorix.dzo.uicontrollers.ModifyProfileFragment.ProfileViewModel
import sk.fennorix.dzo.uicontrollers.SettingsFragment

/**
 * Each provide method is looked up by its return type, and no method takes parameters, so any
 * configuration must come from the implementation.
 */
interface AppComponent {
    fun provideFilterRepository(): FilterRepository
    fun provideInterstitialAdManager(): InterstitialAdManager
    fun provideSegmentConfigStore(): SegmentConfigStore
    fun provideAdFilterRepository(): AdFilterRepository
    fun provideSignInProvider(): SignInProvider
    fun provideRemoteRepository(): RemoteRepository
    fun provideAccountNameProvider(): AccountNameProvider
    fun provideAdDisplayController(): AdDisplayController
    fun provideAppSettings(): AppSettings
    fun provideAdManager(): AdManager
    /**
     * The method name and its return type differ; callers get a PushIdProvider.
     */
    fun providePushService(): PushIdProvider
    /**
     * Callers asking for a network client receive the JoomlaApi type.
     */
    fun provideNetworkClient(): JoomlaApi
    fun provideReviewRequester(): ReviewRequester
    fun provideRemoteConfigRepository(): RemoteConfigRepository
    fun provideLocationService(): LocationService
    fun provideMapProvider(): MapProvider
    /**
     * Same role as the provide methods, though it has no provide prefix.
     */
    fun analytics(): Analytics

    /**
     * Each inject method takes the object to fill. Every target type needs its own method.
     */
    fun injectAdListViewModel(viewModel: AdListViewModel)
    /**
     * Inject methods return Unit, so the target's fields are changed in place rather than a new
     * object being returned.
     */
    fun injectNotificationFilterViewModel(viewModel: NotificationFilterViewModel)
    fun injectSettingsFragment(fragment: SettingsFragment)
    fun injectDetailMessage(viewModel: DetailMessageViewModel)
    fun injectModifyProfile(viewModel: ProfileViewModel)
    fun injectAuthenticator(activity: AuthenticatorActivity)
    /**
     * ImageViewActivity, UserViewModel, MapViewActivity, AddressPickerActivity and
     * AoiPickerActivity have no import, so they resolve in this package.
     */
    fun injectImageView(activity: ImageViewActivity)
    fun injectImagePreviewViewModel(viewModel: ImagePreviewViewModel)
    fun injectAdSubmitViewModel(viewModel: AdSubmitViewModel)
    fun injectUserViewModel(viewModel: UserViewModel)
    fun injectMyAdsViewModel(viewModel: MyAdsViewModel)
    fun injectMapView(activity: MapViewActivity)
    fun injectAddressPicker(activity: AddressPickerActivity)
    fun injectAoiPicker(activity: AoiPickerActivity)
    fun injectAdsViewModel(viewModel: AdsViewModel)
    fun injectAboutFragment(fragment: AboutFragment)
}
