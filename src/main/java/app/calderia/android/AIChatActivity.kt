/*
 * Hosts a web chat page in a WebView for one signed-in account, with a native back button and a
 * loading or failure overlay on top of it. open() signs in on a single background thread, installs
 * the returned cookie and then loads the page. A generation counter and currentAccount() checks
 * drop any callback that arrives after a retry, an account change or destroy. The WebView clients
 * limit navigation and subresources to what AIChatSession accepts, send top-up and image links to
 * native flows, and serve the photo picker. Both document pickers report back through
 * onActivityResult, told apart by two request codes, and onDestroy tears everything down.
 */
package app.calderia.android

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.window.OnBackInvokedDispatcher
import java.io.ByteArrayInputStream
import java.util.concurrent.Executors

class AIChatActivity : Activity() {

    /**
     * One thread runs sign-in, the top-up link fetch and image downloads in submission order;
     * shutdownNow in onDestroy interrupts the running task and drops queued ones.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Any change to the "access" key in the account preferences closes the screen, because the
     * loaded session belongs to the account that opened it; registered in onCreate, removed in
     * onDestroy.
     */
    private val accountListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "access") runOnUiThread { finish() }
    }
    private lateinit var web: WebView
    private lateinit var overlay: LinearLayout
    private lateinit var root: FrameLayout
    /**
     * Sign-in result used to download images; set on the UI thread only by a sign-in whose
     * generation is still current.
     */
    private var session: AIChatSession? = null
    /**
     * While non-null, further save requests are ignored until the createRequest result clears it.
     */
    private var pendingImage: String? = null
    private var photoCallback: ValueCallback<Array<Uri>>? = null
    /**
     * The access value the chooser was opened under; a picked photo is passed to the page only if
     * access still equals it.
     */
    private var photoAccount: String? = null
    /**
     * Raised by each open() and by onDestroy; async steps compare their captured token with it.
     * Example: attempt 1 captures 1, a retry captures 2, and the late result of attempt 1 sees 1
     * != 2 and returns.
     */
    private var generation = 0
    /**
     * Written on the executor thread in open() and read on the UI thread; null until a sign-in
     * attempt has read a stored account.
     */
    @Volatile private var access: String? = null
    /**
     * Set only in onDestroy; background results check it before touching the UI.
     */
    @Volatile private var stopped = false

    /**
     * Reads the language on every call, defaulting to "ru", so a changed setting applies to the
     * next text built.
     */
    private fun tr(value: String): String {
        val settings = getSharedPreferences("settings", MODE_PRIVATE)
        return InterfaceLanguage.translate(settings.getString("language", "ru"), value)
    }

    /**
     * Empty when the extra is missing, which open() treats as a failure.
     */
    private fun getExpectedId() = intent.getStringExtra("account_id").orEmpty()

    /**
     * Any value other than "dark", including a missing one, counts as light.
     */
    private fun getLight() = getSharedPreferences("settings", MODE_PRIVATE).getString("theme", "light") != "dark"

    @Suppress("<redacted>")
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // The window resizes for the keyboard so the page's input stays above it.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        val backgroundColor = Color.parseColor(if (getLight()) "#faf9fc" else "#282731")
        window.statusBarColor = backgroundColor
        window.navigationBarColor = backgroundColor
        if (getLight()) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }

        root = FrameLayout(this).apply { setBackgroundColor(backgroundColor) }
        // On Android 15 and later, root pads itself by system bars and cutout, taking the larger
        // of the bottom bar and the keyboard, e.g. bar 48 px and keyboard 800 px gives 800 px
        // bottom padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            root.setOnApplyWindowInsetsListener { view, insets ->
                val bars = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
                val keyboard = insets.getInsets(WindowInsets.Type.ime())
                view.setPadding(bars.left, bars.top, bars.right, maxOf(bars.bottom, keyboard.bottom))
                insets
            }
        }
        setContentView(root)
        root.requestApplyInsets()
        web = WebView(this)
        configureWebView()
        // WebView and overlay both start 44dp down, leaving the strip the 44dp-high back button
        // occupies.
        root.addView(web, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ).apply { topMargin = dp(44) })
        // Added after the WebView so it covers the page until the injected script has run.
        overlay = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(dp(30), dp(30), dp(30), dp(30)); setBackgroundColor(backgroundColor) }
        root.addView(overlay, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ).apply { topMargin = dp(44) })
        root.addView(Button(this).apply {
            text = "‹ ${tr("Назад")}"
            textSize = 15f
            setTextColor(Color.parseColor(if (getLight()) "#302d3a" else "#f3f1f9"))
            setBackgroundColor(Color.TRANSPARENT)
            contentDescription = tr("Закрыть AI-чат")
            setOnClickListener { finish() }
        }, FrameLayout.LayoutParams(dp(110), dp(44), Gravity.START or Gravity.TOP))
        getSharedPreferences("account", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(accountListener)
        // On Android 13 and later the back gesture goes to closeChatOrSidebar; older versions
        // reach it through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT) { closeChatOrSidebar() }
        open()
    }

    @Suppress("<redacted>")
    private fun configureWebView() {
        val s = web.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.allowFileAccess = false
        // Content access stays on, while file access, popups, mixed content and geolocation are
        // off.
        s.allowContentAccess = true
        s.databaseEnabled = false
        s.javaScriptCanOpenWindowsAutomatically = false
        s.setSupportMultipleWindows(false)
        s.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        s.setGeolocationEnabled(false)
        s.safeBrowsingEnabled = true
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false)
        web.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                // Every camera, microphone or other permission request from the page is refused.
                request.deny()
            }

            override fun onShowFileChooser(view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
                // Any chooser still waiting is answered with null first, so its callback is not
                // left pending when a new one replaces it.
                cancelPhotoSelection()
                // The picker opens only for the current account on a page AIChatSession.isPage
                // accepts; otherwise the callback gets null, and true is still returned so WebView
                // opens nothing itself.
                if (currentAccount() && AIChatSession.isPage(view.url.orEmpty())) {
                    photoCallback = callback
                    photoAccount = access
                    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = "image/*"
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    try {
                        startActivityForResult(intent, photoRequest)
                    } catch (_: ActivityNotFoundException) {
                        // No activity handles the intent: the callback is cleared and answered
                        // with null before the toast.
                        cancelPhotoSelection()
                        AppToast.show(this@AIChatActivity, "Не удалось открыть выбор фото. Попробуй снова.")
                    }
                    return true
                }
                callback.onReceiveValue(null)
                return true
            }
        }
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val target = request.url.toString()
                // Main-frame top-up links are not loaded; a cabinet link is fetched and opened
                // externally.
                if (request.isForMainFrame && AIChatSession.isTopup(target)) {
                    openTopup()
                    return true
                }
                if (AIChatSession.isImage(target)) {
                    saveImage(target)
                    return true
                }
                // Returning true cancels the load, so only URLs isPage accepts load in the
                // WebView; other links are dropped without notice.
                return !AIChatSession.isPage(target)
            }

            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                val target = request.url.toString()
                // Null lets WebView fetch the resource normally; anything AIChatSession.trusted
                // rejects gets an empty text/plain body instead of a network request.
                if (AIChatSession.trusted(target)) return null
                return WebResourceResponse("text/plain", "UTF-8", ByteArrayInputStream(ByteArray(0)))
            }

            override fun onPageCommitVisible(view: WebView, url: String) {
                if (AIChatSession.isPage(url) && currentAccount()) {
                    val theme = if (getLight()) "light" else "dark"
                    // Sets the theme and native header markers on the page, then fires the theme
                    // event so page code can react.
                    val script = "window.ailuniSystemTheme='$theme';" +
                        "document.documentElement.dataset.nativeChat='mobile';" +
                        "document.documentElement.dataset.nativeHeader='separate';" +
                        "document.documentElement.dataset.theme='$theme';" +
                        "window.dispatchEvent(new Event('ailuni:system-theme'));"
                    view.evaluateJavascript(script) {
                        // The overlay is hidden only after the script ran, and only if the
                        // activity is alive and on the same account.
                        if (!stopped && currentAccount()) overlay.visibility = View.GONE
                    }
                    val threadId = intent.getStringExtra("thread_id")
                    // The thread id goes into script only when it is exactly 36 lowercase hex
                    // digits or hyphens, so it cannot close the quoted string.
                    if (threadId?.matches(Regex("[a-f0-9-]{36}")) == true) {
                        view.evaluateJavascript("window.dispatchEvent(new CustomEvent('ailuni:open-thread',{detail:'$threadId'}));" +
                            "window.ailuniPushThread='$threadId'", null)
                    }
                }
            }

            // Only main-frame failures replace the page with the failure overlay; subresource
            // errors are ignored.
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) { if (request.isForMainFrame) showFailure() }

            // Likewise, only a main-frame HTTP status of 400 or higher counts as failure.
            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) { if (request.isForMainFrame && response.statusCode >= 400) showFailure() }
        }
        web.setDownloadListener { url, _, _, _, _ -> if (AIChatSession.isImage(url)) saveImage(url) }
    }

    private fun openTopup() {
        // Does nothing before a sign-in attempt has set access.
        val currentAccess = access ?: return
        executor.execute {
            // Any exception from the link request becomes null, which leads to the toast below.
            val link = runCatching {
                ServiceApi(this).cabinetLink(currentAccess, getExpectedId(), "account-wallet")
            }.getOrNull()
            runOnUiThread {
                // The result is dropped if the account changed or the activity was destroyed while
                // the request ran.
                if (!currentAccount() || stopped) return@runOnUiThread
                if (link != null) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                } else {
                    AppToast.show(this, "Не удалось открыть пополнение. Попробуй снова.")
                }
            }
        }
    }

    private fun currentAccount(): Boolean {
        // True only when not destroyed, a sign-in attempt set access, and the stored account still
        // equals it; an exception while loading counts as false.
        return !stopped && access != null && try {
            AccountStore(this).load() == access
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Shows a spinner, signs in on the executor, then on the UI thread clears session cookies,
     * sets the new cookie and loads the page. Cookie calls are asynchronous, so each callback
     * rechecks the token and account.
     */
    private fun open() {
        val token = ++generation
        overlay.removeAllViews()
        overlay.visibility = View.VISIBLE
        overlay.addView(ProgressBar(this))
        overlay.addView(TextView(this).apply {
            text = tr("Открываем AI-чат…")
            setTextColor(Color.parseColor(if (getLight()) "#302d3a" else "#f3f1f9"))
            setPadding(0, dp(16), 0, 0)
        })
        executor.execute {
            try {
                // A missing account or missing account_id throws and ends in the catch below.
                val currentAccess = AccountStore(this).load() ?: throw IllegalStateException()
                check(getExpectedId().isNotEmpty())
                // Set before signIn so the currentAccount() checks in the UI callbacks compare
                // against this account.
                access = currentAccess
                val result = AIChatSession.signIn(currentAccess, getExpectedId())
                runOnUiThread {
                    if (token != generation || !currentAccount()) return@runOnUiThread
                    session = result
                    val cookies = CookieManager.getInstance()
                    // Earlier session cookies are removed first, so the page loads with only the
                    // new session cookie.
                    cookies.removeSessionCookies {
                        if (token != generation || !currentAccount()) return@removeSessionCookies
                        cookies.setCookie(AIChatSession.ORIGIN, result.cookieHeader + "; Path=/; Secure; HttpOnly; SameSite=Strict") {
                            if (token == generation && currentAccount()) {
                                val locale = getSharedPreferences("settings", MODE_PRIVATE).getString("language", "ru")
                                web.loadUrl(AIChatSession.page(locale))
                            }
                        }
                    }
                }
            } catch (_: Exception) {
                // Only the latest attempt shows a failure; a superseded one stays silent.
                runOnUiThread { if (token == generation && !stopped) showFailure() }
            }
        }
    }

    private fun showFailure() {
        // The toast comes before the stopped check; the overlay is rebuilt only while alive, and
        // its retry button calls open(), which starts a new generation.
        AppToast.show(this, "Не удалось открыть AI-чат. Проверь интернет и вход в аккаунт.")
        if (stopped) return
        overlay.removeAllViews()
        overlay.visibility = View.VISIBLE
        overlay.addView(TextView(this).apply { text = tr("AI-чат недоступен"); gravity = Gravity.CENTER; setTextColor(Color.parseColor(if (getLight()) "#302d3a" else "#f3f1f9")) })
        overlay.addView(Button(this).apply { text = tr("Попробовать снова"); setOnClickListener { open() } })
    }

    @Suppress("<redacted>")
    private fun saveImage(url: String) {
        // Only one save at a time: the URL is kept until the createRequest result arrives.
        if (!AIChatSession.isImage(url) || !currentAccount() || pendingImage != null) return
        pendingImage = url
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "image/png"
            putExtra(Intent.EXTRA_TITLE, "Ailuni-image.png")
        }
        startActivityForResult(intent, createRequest)
    }

    @Suppress("<redacted>")
    @Deprecated("Activity document picker callback")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Callback and account are taken and cleared before use, so the page's chooser is answered
        // once.
        if (requestCode == photoRequest) {
            val callback = photoCallback
            val account = photoAccount
            photoCallback = null
            photoAccount = null
            val image = data?.data
            // Accepted only for RESULT_OK, a content URI, the same account as when the chooser
            // opened, a page still accepted by isPage, and a resolver type starting with "image/";
            // otherwise the page gets null.
            val accepted = resultCode == RESULT_OK &&
                image?.scheme == "content" &&
                account == access &&
                currentAccount() &&
                AIChatSession.isPage(web.url.orEmpty()) &&
                runCatching { contentResolver.getType(image)?.startsWith("image/") == true }.getOrDefault(false)
            callback?.onReceiveValue(if (accepted) arrayOf(image) else null)
            return
        }
        if (requestCode != createRequest) return
        val image = pendingImage
        // Cleared whatever the outcome, so saveImage accepts new requests again.
        pendingImage = null
        val destination = data?.data
        val activeSession = session
        if (resultCode != RESULT_OK || destination?.scheme != "content" || image == null || activeSession == null || !currentAccount()) return
        executor.execute {
            try {
                val bytes = activeSession.download(image)
                // The account is rechecked after the download, so bytes fetched for one account
                // are not written after a switch.
                if (!currentAccount()) throw IllegalStateException()
                contentResolver.openOutputStream(destination, "w")?.use { it.write(bytes) } ?: throw IllegalStateException()
            } catch (_: Exception) {
                // Download or write failures, including a null output stream, show a toast unless
                // the activity is destroyed.
                runOnUiThread { if (!stopped) AppToast.show(this, "Не удалось сохранить изображение. Попробуй снова.") }
            }
        }
    }

    private fun cancelPhotoSelection() {
        val callback = photoCallback
        // Fields are cleared before the callback runs, so a nested call finds nothing left to
        // answer.
        photoCallback = null
        photoAccount = null
        callback?.onReceiveValue(null)
    }

    @Suppress("<redacted>")
    override fun onResume() {
        super.onResume()
        // A session was started but the stored account has changed since, so the screen closes.
        if (access != null && !currentAccount()) {
            finish()
            return
        }
        if (::web.isInitialized) {
            val light = getLight()
            val theme = if (light) "light" else "dark"
            val backgroundColor = Color.parseColor(if (light) "#faf9fc" else "#282731")
            root.setBackgroundColor(backgroundColor)
            overlay.setBackgroundColor(backgroundColor)
            window.statusBarColor = backgroundColor
            window.navigationBarColor = backgroundColor
            // Flags are reset to 0 for dark so light bar icons set earlier do not remain.
            window.decorView.systemUiVisibility = if (light) View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR else 0
            // Only direct Button children of root are recolored, which is the back button; the
            // retry button lives inside overlay.
            for (i in 0 until root.childCount) {
                (root.getChildAt(i) as? Button)?.setTextColor(Color.parseColor(if (light) "#302d3a" else "#f3f1f9"))
            }
            // The theme may have changed while paused, so it is pushed to the page again.
            web.evaluateJavascript(
                "window.ailuniSystemTheme='$theme';document.documentElement.dataset.theme='$theme';window.dispatchEvent(new Event('ailuni:system-theme'));",
                null
            )
        }
    }

    private fun closeChatOrSidebar() {
        // If the page shows an open sidebar, its close control is clicked and "true" returned; any
        // other result finishes the activity.
        web.evaluateJavascript("(function(){var a=document.querySelector('.ai-sidebar-open');if(a){document.querySelector('.ai-mobile-close').click();return true}return false})()") {
            if (it != "true") finish()
        }
    }

    @Suppress("<redacted>")
    @Deprecated("Handled by predictive back on Android 13+")
    override fun onBackPressed() {
        closeChatOrSidebar()
    }

    @Suppress("<redacted>")
    override fun onDestroy() {
        // stopped and a new generation come first so pending callbacks and background results bail
        // out.
        stopped = true
        generation++
        cancelPhotoSelection()
        executor.shutdownNow()
        getSharedPreferences("account", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(accountListener)
        session = null
        access = null
        web.stopLoading()
        web.clearCache(true)
        web.clearHistory()
        // The WebView is stopped, cleared and detached from root before destroy, then session
        // cookies are dropped.
        root.removeView(web)
        web.destroy()
        CookieManager.getInstance().removeSessionCookies(null)
        super.onDestroy()
    }

    /**
     * Truncates, e.g. 44 at density 2.75 gives 121 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private companion object {
        // Request codes that let onActivityResult tell the save picker from the photo picker.
        const val createRequest = 701
        const val photoRequest = 702
    }
}
