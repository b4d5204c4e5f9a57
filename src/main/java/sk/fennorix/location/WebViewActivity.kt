/*
 * Shows a web page given by the launching intent's data URI, with the title taken from
 * EXTRA_TITLE; a missing value for either throws. Pull-to-refresh reloads the same URL. After a
 * failed load the WebView stays invisible until a refresh clears the error flag. Every link
 * followed inside the page opens in a new instance of this activity.
 */
package sk.fennorix.location

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import gratis.zu.verschenken.R

class WebViewActivity : BaseActivity(false) {

    private lateinit var webView: WebView
    private var loadFailed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        webView = findViewById(R.id.webview)
        val intentUrl = intent.data!!
        val url = with(Uri.Builder()) {
            scheme(intentUrl.scheme)
            encodedAuthority(intentUrl.encodedAuthority)
            path(intentUrl.path)
            encodedQuery(intentUrl.encodedQuery)
            fragment(intentUrl.fragment)
            appendQueryParameter("__mobile", "1")
            build()
        }
        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.refresher).apply {
            setOnRefreshListener { reloadPage(url, this) }
        }
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                swipeRefreshLayout.isRefreshing = false
                // Visibility follows loadFailed, which stays set until reloadPage clears it.
                view?.visibility = if (loadFailed) View.INVISIBLE else View.VISIBLE
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                loadFailed = true
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val intent = Intent(this@WebViewActivity, WebViewActivity::class.java).apply {
                    // Copies the extras so the new screen keeps the title. Its URL gets __mobile=1
                    // appended again in onCreate.
                    putExtras(this@WebViewActivity.intent.extras!!)
                    data = Uri.parse(url)
                }
                startActivity(intent)
                return true
            }

            // Overload for older platform versions; it sets the same failure flag.
            @Suppress("OverridingDeprecatedMember")
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                loadFailed = true
            }
        }

        webView.loadUrl(url.toString())
        // Shows the spinner for the first load; onPageFinished hides it.
        swipeRefreshLayout.isRefreshing = true

        findViewById<NavbarView>(R.id.navbar).apply {
            setBackButtonClickListener { finish() }
            val title = intent.extras!!.getString(Intent.EXTRA_TITLE)!!
            setTitleText(title)
        }
    }

    private fun reloadPage(url: Uri, swipeRefreshLayout: SwipeRefreshLayout) {
        loadFailed = false
        webView.loadUrl(url.toString())
        swipeRefreshLayout.isRefreshing = true
    }

}
