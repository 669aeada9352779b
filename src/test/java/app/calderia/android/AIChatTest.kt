/*
 * Robolectric tests drive AIChatActivity end to end: each one saves a signed-in account, builds
 * the activity and waits until its WebView has loaded AIChatSession.page("ru"). Links and file
 * choosers are then fed straight into the WebView's shadowed WebViewClient and WebChromeClient.
 * The tests check which intents the activity starts and what the page's chooser callback receives.
 * Activity results are handed back with receiveResult, and the nested Files provider, registered
 * under the authority test.files, answers the MIME type of every content URI a test returns. Work
 * that finishes off the main thread is observed only through waitFor.
 */
package app.calderia.android

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class AIChatTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    // A job image on the chat host, in the form AIChatSession.isImage accepts.
    private val image = "https://chat.example/customer-api/ai/jobs/0f8e4c2a-1b3d-4e5f-9a7b-c6d8e0f2a4b6/image"

    // The stand-in answers types for picked files: .png is an image, anything else text.
    class Files : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = if (uri.path.orEmpty().endsWith(".png")) "image/png" else "text/plain"
        /**
         * Queries and writes do nothing; the only other use of these URIs is the output stream
         * registered on the shadow resolver in savesAnImageToTheChosenDocument.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    // Signed in with the stand-in's chat account (stubs/server/data.json), once its proxy is up.
    @Before
    fun signIn() {
        awaitStandIn()
        // The default account id of chat() equals the one saved here, so the chat loads; passing
        // any other id takes the refusal path.
        AccountStore(app).save("K7P2-9QXM-4TRD", "RV-U-EF76F6CECD")
        // Registers Files under test.files, the authority of every content URI the tests return
        // from a picker.
        Robolectric.setupContentProvider(Files::class.java, "test.files")
    }

    /**
     * Returns the first non-null value. With the default 30 seconds the deadline is now plus 30000
     * ms, and past it check throws IllegalStateException("timed out"). Callers turn a condition
     * into a value with takeIf, so false or an unexpected value reads as null and keeps the loop
     * going.
     */
    private fun <T : Any> waitFor(seconds: Int = 30, value: () -> T?): T {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            // Idling the main looper before each read lets callbacks posted by background work run
            // first.
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // Sleeps 50 ms between rounds so off-thread work gets time to finish.
            Thread.sleep(50)
        }
    }

    private fun texts(activity: Activity) = shownTexts(activity.window.decorView)

    /**
     * single() throws unless the screen holds exactly one WebView.
     */
    private fun web(activity: Activity) = allViews(activity.window.decorView).filterIsInstance<WebView>().single()

    /**
     * setup() takes the activity through create, start and resume, so any page load it starts has
     * begun on return.
     */
    private fun chat(accountId: String = "RV-U-EF76F6CECD"): AIChatActivity =
        Robolectric.buildActivity(AIChatActivity::class.java, Intent(app, AIChatActivity::class.java).putExtra("account_id", accountId)).setup().get()

    private fun loadedChat(): Pair<AIChatActivity, WebView> {
        val activity = chat()
        val web = web(activity)
        // Keeps polling while the last loaded URL is null or any other address.
        waitFor { shadowOf(web).lastLoadedUrl.takeIf { it == AIChatSession.page("ru") } }
        return activity to web
    }

    /**
     * A main-frame GET with a user gesture and no headers, so the client sees it like a tapped
     * link.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Returns the client's answer: true means the app took the link itself and the WebView does
     * not load it.
     */
    private fun link(web: WebView, url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request(url))

    // The page's file chooser: the picker started, and what the page got.
    private fun choosePhoto(activity: AIChatActivity, web: WebView): Pair<Intent?, () -> Array<Uri>?> {
        // Starts non-null on purpose: a later null proves the page's callback was called with
        // null, while an untouched Uri.EMPTY means it was never called.
        var picked: Array<Uri>? = arrayOf(Uri.EMPTY)
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        // The chrome client must accept the chooser, or no picker is started.
        assertTrue(shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback { picked = it }, params))
        // The picker intent is read now, but picked is read through a lambda, since the callback
        // only fires after the test delivers a result.
        return shadowOf(activity).nextStartedActivityForResult?.intent to { picked }
    }

    @Test
    fun opensFromTheHomeScreenWithTheSessionCookie() {
        // Another VPN network is up, so the home screen asks the stand-in about the chat.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // A connected network whose info type and transport are both VPN.
        val vpn = ShadowNetwork.newInstance(77)
        shadowOf(connectivity).addNetwork(vpn, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(connectivity).setNetworkCapabilities(vpn, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        })
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The click waits until the home screen reports the chat as available.
        waitFor { "Доступен".takeIf { it in texts(home) } }
        clickText(home, "AI-чат")

        val started = shadowOf(home).nextStartedActivity
        assertEquals(AIChatActivity::class.java.name, started.component?.className)
        assertEquals("RV-U-EF76F6CECD", started.getStringExtra("account_id"))
        // The chat is built from the exact intent the home screen started, so its extras are the
        // ones checked above.
        val web = web(Robolectric.buildActivity(AIChatActivity::class.java, started).setup().get())
        waitFor { shadowOf(web).lastLoadedUrl.takeIf { it == AIChatSession.page("ru") } }
        // After the load, the cookie string for AIChatSession.ORIGIN begins with the
        // __Host-calderia_user cookie.
        assertTrue(CookieManager.getInstance().getCookie(AIChatSession.ORIGIN).startsWith("__Host-calderia_user="))
    }

    @Test
    fun topUpLinkOpensTheSignedInCabinetInTheBrowser() {
        val (activity, web) = loadedChat()
        assertTrue(link(web, "https://chat.example/ru/cabinet/#account-wallet"))
        // Waited for, because the browser intent can be started after link() has already returned.
        val browser = waitFor { shadowOf(activity).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // The stand-in's link for this account's wallet, with a fresh one-time token.
        assertEquals("service.example", browser.data?.host)
        assertEquals("account-wallet", browser.data?.fragment)
        // The query begins with token=, and host and fragment must match the wallet section that
        // was asked for.
        assertTrue(browser.data?.query.orEmpty().startsWith("token="))
    }

    @Test
    fun savesAnImageToTheChosenDocument() {
        val (activity, web) = loadedChat()
        // Tapping a job image is handled in-app and starts a document picker for a PNG.
        assertTrue(link(web, image))
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        assertEquals("image/png", picker.type)

        val destination = Uri.parse("content://test.files/Ailuni-image.png")
        val file = ByteArrayOutputStream()
        // Writes to the destination land in this in-memory stream.
        shadowOf(activity.contentResolver).registerOutputStream(destination, file)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(destination))
        // Polls until bytes arrive, since saving continues after the result is delivered.
        val bytes = waitFor { file.toByteArray().takeIf { it.isNotEmpty() } }
        // Compares only the first eight bytes with the expected header; copyOf pads with zeros if
        // fewer were written, so a short file fails here.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a), bytes.copyOf(8))
    }

    @Test
    fun picksAPhotoForThePage() {
        val (activity, web) = loadedChat()
        val (picker, picked) = choosePhoto(activity, web)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker?.action)
        assertEquals("image/*", picker?.type)
        val photo = Uri.parse("content://test.files/photo.png")
        // Returning the photo URI must reach the page as a one-element array.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(photo))
        assertArrayEquals(arrayOf(photo), picked())
    }

    @Test
    fun refusesHostsThatAreNotTrusted() {
        val (activity, web) = loadedChat()
        // The same paths on another host neither open the cabinet nor save.
        assertTrue(link(web, "https://evil.example/ru/cabinet/#account-wallet"))
        // The job image path with only the host swapped.
        assertTrue(link(web, image.replace("chat.example", "evil.example")))
        // Both links return true yet start nothing, so they are swallowed rather than loaded.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        // Requests to other hosts get an empty body instead of the network.
        val client = shadowOf(web).webViewClient
        // A non-null response replaces the network request; null leaves the WebView to load the
        // chat host itself.
        assertNotNull(client.shouldInterceptRequest(web, request("https://evil.example/x.js")))
        assertNull(client.shouldInterceptRequest(web, request("https://chat.example/ru/assistant/")))
    }

    @Test
    fun refusesAnAccountThatChanged() {
        // Opened for another account than the saved one: the retry overlay, and no page.
        val other = chat("RV-U-A8F8A5E04D")
        // Opening for an id other than the saved one shows the retry overlay text.
        waitFor { "AI-чат недоступен".takeIf { it in texts(other) } }
        // A null last URL means the WebView never loaded anything.
        assertNull(shadowOf(web(other)).lastLoadedUrl)

        // A sign-in as someone else while the photo picker is open closes the chat, and the
        // picked photo never reaches the page.
        val (activity, web) = loadedChat()
        val (picker, picked) = choosePhoto(activity, web)
        // A different account is saved while the chooser still waits for its result.
        AccountStore(app).save("M3VH-8LZC-2WNA", "RV-U-A8F8A5E04D")
        // The chat finishes itself once the saved account changes.
        waitFor { activity.isFinishing.takeIf { it } }
        // The result still arrives after finishing.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.parse("content://test.files/photo.png")))
        // Null, not Uri.EMPTY, shows the callback was answered with nothing.
        assertNull(picked())
    }

    @Test
    fun refusesAFileThatIsNotAnImage() {
        val (activity, web) = loadedChat()
        val (picker, picked) = choosePhoto(activity, web)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.parse("content://test.files/notes.txt")))
        // notes.txt resolves to text/plain through Files, so the page gets null instead of the
        // file.
        assertNull(picked())
    }
}
