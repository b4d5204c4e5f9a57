/*
 * Runs an account sign-in screen that gets a server auth token by password, by registration, or
 * through Google or Facebook, and returns it as an account-manager result. onCreate reads the
 * launching intent's extras (reason, account name, method, account type, token type), may
 * re-authenticate silently with the remembered Google or Facebook identity, and wires the buttons
 * and two hidden fragments. Every successful server login is turned into a result intent by
 * createResultIntent and passed to finishLogin, which stores or updates the device account,
 * records the account name and finishes with RESULT_OK. Rx subscriptions held in disposables are
 * replaced on each new request and disposed in onDestroy.
 */
package sk.fennorix.dzo.JoomlaApi.authorization

import accounts.AccountUtils
import analytics.Analytics
import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import auth.AuthApiClient
import signin.SignInProvider
import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Single
import javax.inject.Inject
import io.reactivex.disposables.Disposable
import app.login.LoginFragment
import network.models.RegistrationInfo
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import app.segments.AccountNameProvider
import app.segments.SegmentConfigStore
import sk.fennorix.location.AdUtils
import sk.fennorix.location.BaseActivity
import sk.fennorix.location.getAppComponent
import sk.fennorix.dzo.joomla_api.ui.RegistrationFragment

class AuthenticatorActivity : BaseActivity(false) {

    private var autoLoginDisposable: Disposable? =null
    private var googleButtonDisposable: Disposable? =null
    private lateinit var googleSignInClient: SignInProvider
    private lateinit var facebookCallbackManager: CallbackManager
    @Inject lateinit var segmentConfigurationManager: SegmentConfigStore
    @Inject lateinit var server: AuthApiClient
    @Inject lateinit var loggedInUserProvider: AccountNameProvider
    /**
     * Token type sent to the server and stored with the account; falls back to "Full access" when
     * the intent has no AUTH_TYPE.
     */
    private lateinit var mAuthTokenType: String
    /**
     * Account type for result intents, taken from ACCOUNT_TYPE or else derived from the current
     * segment's joomlaAuthServer.
     */
    private lateinit var mAccountType: String
    private lateinit var loginFragment: LoginFragment
    private lateinit var registerFragment: RegistrationFragment

    private var registerDisposable: Disposable? = null

    /**
     * Looked up on every access instead of being cached in a field.
     */
    private val accountManager: AccountManager
        get() = AccountManager.get(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(gratis.zu.verschenken.R.layout.activity_login)
        // Injection has to happen before the ACCOUNT_TYPE fallback below reads
        // segmentConfigurationManager.
        application.getAppComponent().injectAuthenticator(this)
        val progressBar = findViewById<ProgressBar>(gratis.zu.verschenken.R.id.progress_bar)

        val reason = intent.getStringExtra("REASON")
        // Only a non-blank reason replaces the text of the reason view; null or whitespace keeps
        // the layout's text.
        if(reason!=null && !reason.isBlank()) {
            findViewById<TextView>(gratis.zu.verschenken.R.id.reason).text = reason
        }
        val accName = intent.getStringExtra("ACCOUNT_NAME")
        val method = intent.getStringExtra("METHOD")
        mAccountType = intent.getStringExtra("ACCOUNT_TYPE") ?: AccountUtils.accountType(segmentConfigurationManager.current.joomlaAuthServer)

        val fbUserId = intent.getStringExtra("FBUSERID")

        mAuthTokenType = intent.getStringExtra("AUTH_TYPE")?:"Full access"

        googleSignInClient = createGoogleSignInClient()

        // Silent Google re-login, tried only when the caller asked for method google and the
        // provider is enabled. It fetches the current Google account and logs in with its id token
        // only if the derived account name equals ACCOUNT_NAME and the token is not expired;
        // otherwise nothing happens and the interactive flow below stays available.
        if(method=="google" && googleSignInClient.isEnabled()) {
            autoLoginDisposable?.dispose()
            autoLoginDisposable = googleSignInClient.fetchAccount()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ signInResult ->
                        // Check that the account is the same as the user's
                        if(AccountUtils.googleAccountName(signInResult.email)==accName) {
                            // The id token is passed as the password argument of
                            // createResultIntent, so it is what finishLogin stores as the account
                            // password.
                            val accessToken = signInResult.idToken
                            // Also, check if we can get the access token from the client
                            if(!signInResult.isExpired && accessToken!=null) {
                                Log.i("AuthenticatorActivity", "Access token obtained from Google automatically. Getting token from server")
                                // If so, get the token from the server
                                server.loginWithGoogle(accessToken, mAuthTokenType)
                                        .map{ createResultIntent(accName!!, accessToken, mAccountType, it) }
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe({
                                            finishLogin(it, method)
                                        }, {})
                            }
                        }
                    }, { })
        } else if(method=="facebook") {
            // Local helper shared by the cached-token and refreshed-token branches. It logs in
            // only when the token belongs to the FBUSERID from the intent and both intent values
            // are present; for example token user 42 with FBUSERID 42 proceeds, while a null
            // FBUSERID or ACCOUNT_NAME stops it.
            fun onToken(accessToken: AccessToken) {
                // Check that id is the same as the user's
                if (accessToken.userId == fbUserId && accName != null && fbUserId != null) {
                    Log.i("AuthenticatorActivity", "Access token obtained from Facebook automatically. Getting token from server")
                    // If so, get the token from the server
                    server.loginWithFacebook(fbUserId, accessToken.token, mAuthTokenType)
                            .map{ createResultIntent(accName, accessToken.token, mAccountType, it) }
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ finishLogin(it, method) }, {})
                }
            }
            // An active cached token is used at once; otherwise the SDK refreshes asynchronously
            // and onToken runs only if a non-null token comes back.
            if (AccessToken.isCurrentAccessTokenActive()) {
                val token = AccessToken.getCurrentAccessToken()
                if (token != null) {
                    onToken(token)
                }
            } else {
                AccessToken.refreshCurrentAccessTokenAsync(object : AccessToken.AccessTokenRefreshCallback {
                    override fun OnTokenRefreshed(a: AccessToken?) {
                        if (a != null) {
                            onToken(a)
                        }
                    }

                    // A failed refresh does nothing here.
                    override fun OnTokenRefreshFailed(error: FacebookException?) {
                    }
                })

            }
        }


        // Created on every onCreate; onActivityResult forwards each result to it, so it must exist
        // before any activity result arrives.
        facebookCallbackManager = CallbackManager.Factory.create()
        val callback = object: FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                // Reads the SDK's current token rather than loginResult, returning silently if
                // there is none; an expired token is also ignored.
                val accessToken: AccessToken = AccessToken.getCurrentAccessToken() ?: return
                if (!accessToken.isExpired) {
                    val facebookToken = accessToken.token
                    val facebookUserId = accessToken.userId
                    // The account name is built from the email, so a missing email (a Graph error
                    // or no email field) shows an error instead of logging in.
                    requestFacebookEmail(accessToken) { email ->
                        if (email == null) {
                            showError(getString(gratis.zu.verschenken.R.string.no_access_to_email_error))
                        } else {
                            loginWithFacebook(email, facebookUserId, facebookToken)
                        }
                    }
                }
            }

            override fun onCancel() {
            }

            override fun onError(exception: FacebookException) {
                showError(getString(gratis.zu.verschenken.R.string.network_error_text))
            }
        }

        LoginManager.getInstance().registerCallback(facebookCallbackManager, callback)

        val facebookButton = findViewById<View>(gratis.zu.verschenken.R.id.facebook_button)
        // Only the email read permission is requested, which is the field requestFacebookEmail
        // asks for.
        facebookButton.setOnClickListener { LoginManager.getInstance().logInWithReadPermissions(this, listOf("email")) }

        // With method facebook the interactive login is started as well, alongside the silent
        // attempt above.
        if (method=="facebook") {
            facebookButton.performClick()
        }

        val googleButton = findViewById<View>(gratis.zu.verschenken.R.id.google_button)
        if(googleSignInClient.isEnabled()) {
            googleButton.setOnClickListener {
                googleButtonDisposable?.dispose()
                // Signs out of the provider first, then launches its sign-in intent; the result
                // returns to onActivityResult under GOOGLE_SIGN_IN.
                googleButtonDisposable = googleSignInClient.signOut()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            startActivityForResult(googleSignInClient.getSignInIntent(), GOOGLE_SIGN_IN)
                        }, {})

            }

            // As with Facebook, method google both starts the silent fetch above and opens the
            // interactive sign-in.
            if (method=="google") {
                googleButton.performClick()
            }
        } else {
            // With the provider disabled the Google button is hidden and no listener is set.
            googleButton.visibility = View.GONE
        }

        loginFragment = LoginFragment()
        loginFragment.setSegmentManager(segmentConfigurationManager)
        // An existing device account picked in the login fragment reuses the account manager's
        // token instead of a server login.
        loginFragment.existingUserCb = { account ->
            fetchAuthToken(account)
        }
        // Empty username or password is rejected locally, without any server request.
        loginFragment.loginCb = { that, username, password ->
            if (username.length == 0 || password.length == 0) {
                loginFragment.showErrorDialog()
            } else {
                loginWithPassword(username, password)
            }
        }
        // Closing only hides the fragment; it stays attached so it can be shown again.
        loginFragment.closeCb = {that ->
            AdUtils.hideKeyboard(that.view!!)

            supportFragmentManager.beginTransaction()
                    .hide(that)
                    .commit()
        }

        registerFragment = RegistrationFragment().also {
            it.registerCb = { that, info -> submitRegistration(info)}
            // hasAccount true switches to the login fragment and prefills the username typed
            // during registration.
            it.closeCb = { that, hasAccount ->
                AdUtils.hideKeyboard(that.view!!)

                supportFragmentManager.beginTransaction()
                        .hide(that)
                        .commit()

                if (hasAccount) {
                    showLoginFragment()
                    fillLoginEmail(that.username)
                }
            }
        }

        // Both fragments are added hidden to one container and afterwards only shown or hidden,
        // which is what onBackPressed tests with isVisible.
        supportFragmentManager.beginTransaction()
        .add(gratis.zu.verschenken.R.id.fragment_holder, loginFragment, "LOGIN")
                .add(gratis.zu.verschenken.R.id.fragment_holder, registerFragment, "REGISTER")
                .hide(loginFragment)
                .hide(registerFragment)
                .commit()
        findViewById<View>(gratis.zu.verschenken.R.id.login_button).setOnClickListener {
            showLoginFragment()
        }
        findViewById<View>(gratis.zu.verschenken.R.id.registration_button).setOnClickListener{
            supportFragmentManager.beginTransaction()
                    .show(registerFragment)
                    .commit()
        }
    }

    /**
     * Packs account name, type and server token under AccountManager keys and the secret under
     * USER_PASS, all read back by finishLogin. For password logins the secret is the typed
     * password; for Google and Facebook it is the provider token.
     */
    private fun createResultIntent(username: String, password: String, accountType: String, token: String): Intent {
        val res = Bundle()
        res.putString(AccountManager.KEY_ACCOUNT_NAME, username)
        res.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType)
        res.putString(AccountManager.KEY_AUTHTOKEN, token)
        res.putString("USER_PASS", password)
        return Intent().apply {
            putExtras(res)
        }
    }

    private fun fillLoginEmail(email: String) {
        loginFragment.setUsername(email)
    }

    /**
     * Validates, then registers, then logs in with the same email and password, so a new user ends
     * signed in in one step. Any previous registration chain is disposed first so repeated submits
     * do not run side by side.
     */
    private fun submitRegistration(info: RegistrationInfo) {
        registerDisposable?.dispose()
        registerDisposable = validateRegistration(info)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // A validation error is shown in the fragment and stops the flow before any
                    // registration request.
                    if (it!= RegistrationFragment.RegistrationError.NO_ERROR) {
                        registerFragment.showError(it)
                    } else {
                        // Register the user in the server
                        server.register(info.name, info.email, info.password, info.phone)
                                .ignoreElement()
                                .andThen(server.login(info.email, info.password, mAuthTokenType))
                                .map{ createResultIntent(info.email, info.password, mAccountType, it) }
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({
                                    finishLogin(it, "password")
                                }, {
                                    // Failure of either the register call or the follow-up login
                                    // is shown as NETWORK_ERROR.
                                    registerFragment.showError(RegistrationFragment.RegistrationError.NETWORK_ERROR)
                                })
                    }
                }, { TODO() })
    }

    private fun showLoginFragment() {
        supportFragmentManager.beginTransaction()
                .show(loginFragment)
                .commit()
    }

    /**
     * Local checks run first, and only a form passing all three reaches the server's
     * email-availability check, whose failure becomes EMAIL_UNABLE_TO_CHECK instead of an error.
     * Local failures are reported in a fixed order: empty name, then bad password, then email
     * format; a form with an empty name and a bad email yields NAME.
     */
    private fun validateRegistration(info: RegistrationInfo): Single<RegistrationFragment.RegistrationError> {
        val util = AdUtils
        return if (util.isValidEmail(info.email) && info.name.length != 0 && util.isValidPassword(info.password)) {
            server.isEmailAvailable(info.email)
                    .map{
                        if(it) {
                            RegistrationFragment.RegistrationError.NO_ERROR
                        } else {
                            RegistrationFragment.RegistrationError.EMAIL_NOT_AVAILABLE
                        }
                    }
                    .onErrorReturnItem(RegistrationFragment.RegistrationError.EMAIL_UNABLE_TO_CHECK)
        } else {
            Single.just(
                    if (info.name.length == 0) {
                        RegistrationFragment.RegistrationError.NAME
                    } else if (!util.isValidPassword(info.password)) {
                        RegistrationFragment.RegistrationError.PASSWORD_INCORRECT
                    } else {
                        RegistrationFragment.RegistrationError.EMAIL_FORMAT
                    }
            )
        }
    }

    /**
     * Stores the account described by the result intent on the device
     * and finishes the activity with that intent as its result.
     */
    private fun finishLogin(intent: Intent, method: String, data: Bundle = Bundle()) {
        // Called only from the main thread, after each login chain's observeOn.
        Log.d("authflow", AuthenticatorActivity::class.java.simpleName + "> finishLogin")

        val accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
        val accountPassword = intent.getStringExtra("USER_PASS")

        val account = Account(accountName, intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE))

        // When IS_ADDING_ACCOUNT is set, a new device account is created with password, login
        // method, optional Facebook user id and auth token; otherwise the account is assumed to
        // exist and only its password is updated.
        if (getIntent().getBooleanExtra("IS_ADDING_ACCOUNT", false)) {
            Log.d("authflow", AuthenticatorActivity::class.java.simpleName + "> finishLogin > addAccountExplicitly")
            val authToken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN)
            val authTokenType = mAuthTokenType

            // Creating the account on the device and setting the auth token we got
            accountManager.addAccountExplicitly(account, accountPassword, null)
            accountManager.setUserData(account, "method", method)
            // Only the Facebook login passes facebook_user_id in data; other callers use the
            // default empty bundle, so nothing is stored.
            val userId = data.getString("facebook_user_id", null)
            if (userId != null) {
                accountManager.setUserData(account, "facebook_user_id", userId)
            }
            accountManager.setAuthToken(account, authTokenType, authToken)
        } else {
            Log.d("authflow", AuthenticatorActivity::class.java.simpleName + "> finishLogin > setPassword")
            accountManager.setPassword(account, accountPassword)
        }

        // Every caller builds the intent with createResultIntent, which always puts an account
        // name.
        loggedInUserProvider.setAccountName(accountName!!)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Asks the Graph API for the email field only and calls cb asynchronously with the email, or
     * with null on any Graph error or when the field is missing.
     */
    fun requestFacebookEmail(token: AccessToken, cb: (String?) -> Unit) {

        val request = GraphRequest.newMeRequest(token) { obj, response ->
            if (response?.error != null) {
                cb(null)
            } else {
                cb(obj?.optString("email", null))
            }

        }

        val parameters = Bundle()
        parameters.putString("fields", "email")
        request.setParameters(parameters)
        request.executeAsync()
    }

    private fun createGoogleSignInClient(): SignInProvider {
        return application.getAppComponent().provideSignInProvider()
    }

    private fun showError(errorText: String) {
        AlertDialog.Builder(this)
                .setTitle(gratis.zu.verschenken.R.string.error)
                .setMessage(errorText)
                .setNegativeButton(android.R.string.ok, null)
                .show()
    }

    private fun fetchAuthToken(account: Account) {
        // Requests a token of type "Full access" without a failure notification; with a null
        // handler the callback runs on the main thread.
        accountManager.getAuthToken(account, "Full access", null, false, {
            // Reading result throws when the request failed or was cancelled; that case and a null
            // or empty token both show the login error dialog and end the callback.
            val authToken = try {
                val bnd = it.result
                bnd.getString(AccountManager.KEY_AUTHTOKEN)
            } catch (e: Throwable) {
                loginFragment.showErrorDialog()
                return@getAuthToken
            }
            if (authToken == null || authToken.length == 0) {
                loginFragment.showErrorDialog()
                return@getAuthToken
            }
            val result = Bundle()
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name)
            // The type is recomputed from the current segment's joomlaAuthServer rather than read
            // from account.type.
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, AccountUtils.accountType(segmentConfigurationManager.current.joomlaAuthServer))
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken)
            // Unlike finishLogin, nothing is written to the account manager, since the account
            // already exists.
            loggedInUserProvider.setAccountName(account.name)

            val finalIntent = Intent().apply {
                putExtras(result)
            }
            setResult(Activity.RESULT_OK, finalIntent)
            finish()
        }, null)
    }

    /**
     * The server authenticates by Facebook user id and token, while the account name comes from
     * the email via AccountUtils.facebookAccountName. The user id travels to finishLogin in a
     * bundle so it can be stored as user data.
     */
    private fun loginWithFacebook(email: String, facebookUserId: String, facebookToken: String) {
        server.loginWithFacebook(facebookUserId, facebookToken, mAuthTokenType)
            .map{ createResultIntent(AccountUtils.facebookAccountName(email), facebookToken, mAccountType, it) }
            .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    application.getAppComponent().analytics().logEvent(Analytics.Event.logged_in_with_facebook, null)
                    val bundle = Bundle()
                    bundle.putString("facebook_user_id", facebookUserId)

                    finishLogin(it, "facebook", bundle)
                }, {
                    showError(getString(gratis.zu.verschenken.R.string.unable_to_login_message))
                })
    }

    /**
     * The account name is built from the Google email, and the id token becomes the stored
     * password.
     */
    private fun loginWithGoogle(email: String, token: String) {
        server.loginWithGoogle(token, mAuthTokenType)
            .map{ createResultIntent(AccountUtils.googleAccountName(email), token, mAccountType, it) }
            .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    application.getAppComponent().analytics().logEvent(Analytics.Event.logged_in_with_google, null)
                    finishLogin(it, "google")
                }, {
                    showError(getString(gratis.zu.verschenken.R.string.unable_to_login_message))
                })
    }

    /**
     * Any failure, such as wrong credentials or a network error, shows the login fragment's error
     * dialog.
     */
    private fun loginWithPassword(email: String, password: String) {
        server.login(email, password, mAuthTokenType)
            .map{createResultIntent(email, password, mAccountType, it)}
            .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    application.getAppComponent().analytics().logEvent(Analytics.Event.logged_in_with_password, null)
                    finishLogin(it, "password")
                }, {
                    loginFragment.showErrorDialog()
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result goes to the Facebook callback manager first, which dispatches to the
        // FacebookCallback registered in onCreate.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data)
        if (requestCode == GOOGLE_SIGN_IN) {
            if(resultCode == Activity.RESULT_OK) {
                try {
                    // data!! throws on a null intent, and a parse failure throws too; both are
                    // caught and shown as a network error.
                    val result = googleSignInClient.parseSignInResult(data!!)
                    loginWithGoogle(result.email, result.idToken)
                } catch (e: Throwable) {
                    showError(getString(gratis.zu.verschenken.R.string.network_error_text))
                }
            }
        } else {
            // Only requests other than GOOGLE_SIGN_IN reach the superclass.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onBackPressed() {
        // Back hides the login fragment, then the registration fragment, and leaves the activity
        // only when both are hidden.
        if (loginFragment.isVisible) {
            supportFragmentManager.beginTransaction()
                    .hide(loginFragment)
                    .commit()
        } else if (registerFragment.isVisible) {
            supportFragmentManager.beginTransaction()
                    .hide(registerFragment)
                    .commit()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Disposing cancels the pending silent Google fetch, the sign-out before sign-in and the
     * registration chain.
     */
    override fun onDestroy() {
        super.onDestroy()
        autoLoginDisposable?.dispose()
        googleButtonDisposable?.dispose()
        registerDisposable?.dispose()
    }

    companion object {
        /**
         * Request code that marks the Google sign-in result in onActivityResult.
         */
        private const val GOOGLE_SIGN_IN = 100
    }
}
