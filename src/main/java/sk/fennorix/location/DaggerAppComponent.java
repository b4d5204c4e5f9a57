/*
 * Wires the app's services into one graph. initialize turns the two modules and the adfilter
 * factories into providers, the provide methods hand out instances, and the inject methods fill
 * the fields of view models, fragments and activities. Most providers are wrapped in DoubleCheck:
 * the first get builds the object and any missing dependencies, and every later get returns that
 * same object. The Builder collects both modules and refuses to build until each is set.
 * initialize runs once from the constructor, and its order matters because the factories capture
 * the provider objects they are given.
 */
package sk.fennorix.location;

import android.content.Context;

import com.android.volley.RequestQueue;

import javax.inject.Provider;

import ad.submit.AdListViewModel;
import ad.submit.AdSubmitViewModel;
import ad.submit.AdsViewModel;
import ad.submit.MyAdsViewModel;
import ad.submit.NotificationFilterViewModel;
import adfilter.AdFactoryFactory;
import adfilter.AdFilterRepository;
import adfilter.AdManagerFactory;
import adfilter.AnalyticsFactory;
import adfilter.AppModule;
import adfilter.AutocompleteHandlerFactory;
import adfilter.ConfigApiFactory;
import adfilter.FilterRepository;
import adfilter.FilterRepositoryFactory;
import adfilter.ImageResizer;
import adfilter.InterstitialAdManagerFactory;
import adfilter.LocationServiceFactory;
import adfilter.ProvidedContextFactory;
import adfilter.MapLayoutProviderFactory;
import adfilter.ProvidedDatabaseFactory;
import adfilter.LastMessageStorageFactory;
import adfilter.ImageResizerFactory;
import adfilter.ProvidedVolleyQueueFactory;
import adfilter.SignInProviderFactory;
import adfilter.RemoteConfigRepositoryFactory;
import adfilter.LastMessageStorage;
import adfilter.AdIdProviderFactory;
import adfilter.ServicesModule;
import ads.AdDisplayController;
import ads.AdManager;
import ads.ConfigApi;
import ads.InterstitialAdManager;
import ads.RemoteConfigRepository;
import ads.AdIdProvider;
import analytics.Analytics;
import app.joomla.JoomlaApi;
import app.map.MapProvider;
import app.ratedialog.ReviewRequester;
import app.segments.AccountNameProvider;
import app.segments.AppSettings;
import app.segments.SegmentConfigStore;
import auth.AuthApiClient;
import signin.SignInProvider;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import ixridex.FirebaseTokenSource;
import ixridex.TokenProvider;
import location.LocationService;
import photopicker.ImagePreviewViewModel;
import sk.fennorix.dzo.JoomlaApi.authorization.AuthenticatorActivity;
import sk.fennorix.dzo.data.MapLayoutProvider;
import sk.fennorix.dzo.database.AppDatabase;
import sk.fennorix.dzo.push_cloud_api.PushIdProvider;
import sk.fennorix.dzo.uicontrollers.AboutFragment;
import sk.fennorix.dzo.uicontrollers.DetailMessageFragment;
import sk.fennorix.dzo.uicontrollers.ModifyProfileFragment;
import sk.fennorix.dzo.uicontrollers.SettingsFragment;

/**
 * The app's dependency graph, written by hand in the shape of the adfilter factories. Every stateful
 * service is held once per component; the modules' plain provide methods that have no factory are
 * called through providers of their own.
 */
public final class DaggerAppComponent implements AppComponent {
  /**
   * Every provider field is assigned once, in initialize, and never reassigned. The DoubleCheck
   * ones build nothing until their first get.
   */
  private Provider<Context> contextProvider;

  private Provider<AppSettings> settingsProvider;

  private Provider<SegmentConfigStore> segmentConfigStoreProvider;

  private Provider<AccountNameProvider> accountNameProvider;

  private Provider<RequestQueue> requestQueueProvider;

  private Provider<JoomlaApi> joomlaApiProvider;

  private Provider<ConfigApi> configApiProvider;

  private Provider<RemoteConfigRepository> remoteConfigRepositoryProvider;

  private Provider<AppDatabase> databaseProvider;

  private Provider<FilterRepository> filterRepositoryProvider;

  private Provider<Analytics> analyticsProvider;

  private Provider<LocationService> locationServiceProvider;

  private Provider<AdManager.AdFactory> adFactoryProvider;

  private Provider<AdIdProvider> adIdProviderProvider;

  private Provider<AdManager> adManagerProvider;

  private Provider<InterstitialAdManager> interstitialAdManagerProvider;

  private Provider<AdDisplayController> adDisplayControllerProvider;

  private Provider<SignInProvider> signInClientProvider;

  private Provider<AuthApiClient> authApiClientProvider;

  private Provider<ReviewRequester> reviewRequesterProvider;

  private Provider<TokenProvider> tokenProvider;

  private Provider<PushIdProvider> pushIdProvider;

  private Provider<ixridex.IxriDexApi> pushApiProvider;

  private Provider<AdFilterRepository> adFilterRepositoryProvider;

  private Provider<MapProvider> mapProvider;

  private Provider<MapLayoutProvider> mapLayoutProvider;

  private Provider<AutocompleteHandler> autocompleteHandlerProvider;

  private Provider<LastMessageStorage> segmentFilterHolderProvider;

  private Provider<ImageResizer> imageResizerProvider;

  private DaggerAppComponent(AppModule appModule, ServicesModule servicesModule) {

    // Runs before the constructor returns, so every provider is set before any provide or inject
    // method can be called.
    initialize(appModule, servicesModule);

  }

  /**
   * To create the component, set both modules on the returned Builder and then call build.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order rule: a factory's create receives the provider objects themselves, so any provider
   * passed there must already be assigned above that line, or the factory would hold null. The
   * lambdas instead read the fields when get runs, so those fields only need to be set by then.
   * DoubleCheck.provider caches the first result and returns it from then on, which gives one
   * instance per component.
   */
  private void initialize(final AppModule appModule, final ServicesModule servicesModule) {
    // Not wrapped in DoubleCheck, so each get goes through the factory again; whether that returns
    // the same context is up to appModule.
    this.contextProvider = ProvidedContextFactory.create(appModule);
    // Settings depend only on the context, and most other services read them, so settings are
    // among the first objects built on demand.
    this.settingsProvider = DoubleCheck.provider(() -> appModule.provideSettings(contextProvider.get()));
    this.segmentConfigStoreProvider = DoubleCheck.provider(() -> appModule.provideSegmentConfigurationManager(settingsProvider.get()));
    this.accountNameProvider = DoubleCheck.provider(() -> appModule.provideLoggedInUserProvider(settingsProvider.get()));
    // The request queue is cached, so the API client and the push API send through the same queue.
    this.requestQueueProvider = DoubleCheck.provider(ProvidedVolleyQueueFactory.create(appModule, contextProvider));
    // The API client needs context, queue, settings, segment config and account name. Its first
    // get builds whichever of these do not exist yet.
    this.joomlaApiProvider = DoubleCheck.provider(() -> appModule.provideJoomlaApi(contextProvider.get(), requestQueueProvider.get(), settingsProvider.get(), segmentConfigStoreProvider.get(), accountNameProvider.get()));
    // Not cached here: every get of configApiProvider asks ConfigApiFactory again. The remote
    // config repository below is cached, so it asks only once.
    this.configApiProvider = ConfigApiFactory.create(appModule, joomlaApiProvider);
    this.remoteConfigRepositoryProvider = DoubleCheck.provider(RemoteConfigRepositoryFactory.create(appModule, contextProvider, configApiProvider));
    this.databaseProvider = DoubleCheck.provider(ProvidedDatabaseFactory.create(appModule, contextProvider));
    this.filterRepositoryProvider = DoubleCheck.provider(FilterRepositoryFactory.create(appModule, contextProvider, joomlaApiProvider, settingsProvider, databaseProvider));
    this.analyticsProvider = DoubleCheck.provider(AnalyticsFactory.create(servicesModule, contextProvider));
    this.locationServiceProvider = DoubleCheck.provider(LocationServiceFactory.create(servicesModule, contextProvider));
    // The ad factory uses location and analytics, and both the ad id provider and the ad manager
    // then share this one factory.
    this.adFactoryProvider = DoubleCheck.provider(AdFactoryFactory.create(servicesModule, contextProvider, locationServiceProvider, analyticsProvider));
    this.adIdProviderProvider = DoubleCheck.provider(AdIdProviderFactory.create(appModule, segmentConfigStoreProvider, adFactoryProvider));
    this.adManagerProvider = DoubleCheck.provider(AdManagerFactory.create(appModule, contextProvider, settingsProvider, adIdProviderProvider, adFactoryProvider));
    // The interstitial manager and the display controller below get the same cached ad manager and
    // remote config repository.
    this.interstitialAdManagerProvider = DoubleCheck.provider(InterstitialAdManagerFactory.create(appModule, contextProvider, adManagerProvider, settingsProvider, remoteConfigRepositoryProvider));
    this.adDisplayControllerProvider = DoubleCheck.provider(() -> appModule.provideAdsController(contextProvider.get(), adManagerProvider.get(), settingsProvider.get(), remoteConfigRepositoryProvider.get()));
    this.signInClientProvider = DoubleCheck.provider(SignInProviderFactory.create(servicesModule, contextProvider));
    this.authApiClientProvider = DoubleCheck.provider(() -> appModule.provideAuthApiClient(joomlaApiProvider.get()));
    // A method reference wrapped in DoubleCheck calls the module method only on the first get.
    this.reviewRequesterProvider = DoubleCheck.provider(servicesModule::createReviewRequester);
    this.tokenProvider = DoubleCheck.provider(() -> servicesModule.createTokenProvider(contextProvider.get()));
    // The token provider is wrapped in a new FirebaseTokenSource once, on the first get. The push
    // API and the ad filter repository then share this one push id provider.
    this.pushIdProvider = DoubleCheck.provider(() -> servicesModule.createPushIdProvider(new FirebaseTokenSource(tokenProvider.get())));
    // Built directly rather than through a module, from the segment config, the shared queue, the
    // push id provider and settings.
    this.pushApiProvider = DoubleCheck.provider(() -> new ixridex.IxriDexApi(segmentConfigStoreProvider.get(), requestQueueProvider.get(), pushIdProvider.get(), settingsProvider.get()));
    this.adFilterRepositoryProvider = DoubleCheck.provider(() -> new AdFilterRepository(contextProvider.get(), databaseProvider.get(), pushApiProvider.get(), settingsProvider.get(), pushIdProvider.get()));
    this.mapProvider = DoubleCheck.provider(servicesModule::createMapProvider);
    // Not wrapped in DoubleCheck, so whether the map, address picker, area picker and about
    // screens share one layout provider is up to the factory.
    this.mapLayoutProvider = MapLayoutProviderFactory.create(servicesModule);
    // A plain lambda with nothing cached: every get calls AutocompleteHandlerFactory.provide
    // again.
    this.autocompleteHandlerProvider = () -> AutocompleteHandlerFactory.provide(servicesModule);
    // Holds the LastMessageStorage, built once from settings. Only the detail message view model
    // receives it.
    this.segmentFilterHolderProvider = DoubleCheck.provider(LastMessageStorageFactory.create(settingsProvider));
    this.imageResizerProvider = DoubleCheck.provider(ImageResizerFactory.create(contextProvider));
  }

  /**
   * The provide methods let callers outside injection reach the graph. For DoubleCheck providers
   * each one returns the single shared instance.
   */
  @Override
  public FilterRepository provideFilterRepository() {
    return filterRepositoryProvider.get();
  }

  @Override
  public InterstitialAdManager provideInterstitialAdManager() {
    return interstitialAdManagerProvider.get();
  }

  @Override
  public SegmentConfigStore provideSegmentConfigStore() {
    return segmentConfigStoreProvider.get();
  }

  @Override
  public AdFilterRepository provideAdFilterRepository() {
    return adFilterRepositoryProvider.get();
  }

  @Override
  public SignInProvider provideSignInProvider() {
    return signInClientProvider.get();
  }

  @Override
  public AuthApiClient provideRemoteRepository() {
    return authApiClientProvider.get();
  }

  @Override
  public AccountNameProvider provideAccountNameProvider() {
    return accountNameProvider.get();
  }

  @Override
  public AdDisplayController provideAdDisplayController() {
    return adDisplayControllerProvider.get();
  }

  @Override
  public AppSettings provideAppSettings() {
    return settingsProvider.get();
  }

  @Override
  public AdManager provideAdManager() {
    return adManagerProvider.get();
  }

  /**
   * Returns the same push id provider that the push API and the ad filter repository use.
   */
  @Override
  public PushIdProvider providePushService() {
    return pushIdProvider.get();
  }

  @Override
  public JoomlaApi provideNetworkClient() {
    return joomlaApiProvider.get();
  }

  @Override
  public ReviewRequester provideReviewRequester() {
    return reviewRequesterProvider.get();
  }

  @Override
  public RemoteConfigRepository provideRemoteConfigRepository() {
    return remoteConfigRepositoryProvider.get();
  }

  @Override
  public LocationService provideLocationService() {
    return locationServiceProvider.get();
  }

  @Override
  public MapProvider provideMapProvider() {
    return mapProvider.get();
  }

  @Override
  public Analytics analytics() {
    return analyticsProvider.get();
  }

  /**
   * Fields are assigned one by one. Any service that does not exist yet is built inside its get,
   * so the first injection that needs a service is where it gets built, on the calling thread.
   */
  @Override
  public void injectAdListViewModel(AdListViewModel viewModel) {
    viewModel.locationService = locationServiceProvider.get();
    viewModel.settings = settingsProvider.get();
    viewModel.repository = filterRepositoryProvider.get();
    viewModel.context = contextProvider.get();
    viewModel.adFilterModel = adFilterRepositoryProvider.get();
    viewModel.joomlaApi = joomlaApiProvider.get();
    viewModel.adsManager = adManagerProvider.get();
    viewModel.adsConfiguration = remoteConfigRepositoryProvider.get();
    viewModel.segmentConfigurationManager = segmentConfigStoreProvider.get();
  }

  @Override
  public void injectNotificationFilterViewModel(NotificationFilterViewModel viewModel) {
    viewModel.adFilterModel = adFilterRepositoryProvider.get();
  }

  @Override
  public void injectSettingsFragment(SettingsFragment fragment) {
    fragment.settings = settingsProvider.get();
    fragment.segmentConfigurationManager = segmentConfigStoreProvider.get();
  }

  /**
   * The only injection that hands out the LastMessageStorage.
   */
  @Override
  public void injectDetailMessage(DetailMessageFragment.DetailMessageViewModel viewModel) {
    viewModel.joomlaApi = joomlaApiProvider.get();
    viewModel.lastMessageStorage = segmentFilterHolderProvider.get();
    viewModel.adsRepository = filterRepositoryProvider.get();
    viewModel.settings = settingsProvider.get();
    viewModel.locationService = locationServiceProvider.get();
  }

  @Override
  public void injectModifyProfile(ModifyProfileFragment.ProfileViewModel viewModel) {
    viewModel.joomlaApi = joomlaApiProvider.get();
  }

  /**
   * The activity's server field gets the auth client. Its user provider gets the same account name
   * provider the API client was built with.
   */
  @Override
  public void injectAuthenticator(AuthenticatorActivity activity) {
    activity.segmentConfigurationManager = segmentConfigStoreProvider.get();
    activity.server = authApiClientProvider.get();
    activity.loggedInUserProvider = accountNameProvider.get();
  }

  /**
   * The activity's ad field takes the interstitial ad manager.
   */
  @Override
  public void injectImageView(ImageViewActivity activity) {
    activity.ad = interstitialAdManagerProvider.get();
  }

  @Override
  public void injectImagePreviewViewModel(ImagePreviewViewModel viewModel) {
    viewModel.imageStore = imageResizerProvider.get();
    viewModel.joomlaApi = joomlaApiProvider.get();
  }

  @Override
  public void injectAdSubmitViewModel(AdSubmitViewModel viewModel) {
    viewModel.locationService = locationServiceProvider.get();
    viewModel.segmentConfigurationManager = segmentConfigStoreProvider.get();
    viewModel.context = contextProvider.get();
    viewModel.loggedInUserProvider = accountNameProvider.get();
    viewModel.joomlaApi = joomlaApiProvider.get();
    viewModel.imageStore = imageResizerProvider.get();
    viewModel.settings = settingsProvider.get();
  }

  @Override
  public void injectUserViewModel(UserViewModel viewModel) {
    viewModel.joomlaApi = joomlaApiProvider.get();
    viewModel.segmentConfigurationManager = segmentConfigStoreProvider.get();
    viewModel.adFilterModel = adFilterRepositoryProvider.get();
    viewModel.settings = settingsProvider.get();
    // dataStore receives the shared ad manager.
    viewModel.dataStore = adManagerProvider.get();
    viewModel.adsRepository = filterRepositoryProvider.get();
    viewModel.loggedInUserProvider = accountNameProvider.get();
  }

  @Override
  public void injectMyAdsViewModel(MyAdsViewModel viewModel) {
    viewModel.joomlaApi = joomlaApiProvider.get();
    viewModel.loggedInUserProvider = accountNameProvider.get();
    viewModel.context = contextProvider.get();
    viewModel.segmentConfigurationManager = segmentConfigStoreProvider.get();
  }

  /**
   * The map screens get only the layout provider here. The address picker also gets an
   * autocomplete handler, and the area picker also gets the segment config.
   */
  @Override
  public void injectMapView(MapViewActivity activity) {
    activity.mobileServicesConfiguration = mapLayoutProvider.get();
  }

  @Override
  public void injectAddressPicker(AddressPickerActivity activity) {
    activity.mobileServicesConfiguration = mapLayoutProvider.get();
    activity.autocompleteHandler = autocompleteHandlerProvider.get();
  }

  @Override
  public void injectAoiPicker(AoiPickerActivity activity) {
    activity.segmentConfigurationManager = segmentConfigStoreProvider.get();
    activity.mobileServicesConfiguration = mapLayoutProvider.get();
  }

  @Override
  public void injectAdsViewModel(AdsViewModel viewModel) {
    viewModel.segmentConfigurationManager = segmentConfigStoreProvider.get();
    viewModel.locationService = locationServiceProvider.get();
    viewModel.repository = filterRepositoryProvider.get();
    viewModel.joomlaApi = joomlaApiProvider.get();
    viewModel.settings = settingsProvider.get();
    viewModel.adsManager = adManagerProvider.get();
  }

  @Override
  public void injectAboutFragment(AboutFragment fragment) {
    fragment.segmentConfigurationManager = segmentConfigStoreProvider.get();
    fragment.rateService = reviewRequesterProvider.get();
    fragment.mobileServicesConfiguration = mapLayoutProvider.get();
  }

  /**
   * Collects the two modules. Both setters reject null at once and return the builder for
   * chaining.
   */
  public static final class Builder {
    private AppModule appModule;

    private ServicesModule servicesModule;

    private Builder() {
    }

    public Builder appModule(AppModule appModule) {
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }

    public Builder servicesModule(ServicesModule servicesModule) {
      this.servicesModule = Preconditions.checkNotNull(servicesModule);
      return this;
    }

    /**
     * Throws if either module was never set. Otherwise it returns a new component with its own
     * cached instances, so two builds give two separate graphs.
     */
    public AppComponent build() {
      Preconditions.checkBuilderRequirement(appModule, AppModule.class);
      Preconditions.checkBuilderRequirement(servicesModule, ServicesModule.class);
      return new DaggerAppComponent(appModule, servicesModule);
    }
  }
}
