/*
 * Robolectric tests of MainActivity as launched: signing in and out, the power button with the VPN
 * service driven by hand, swipe handling, language and theme choices, and the holiday layer. Most
 * tests save the account first, open the screen through the package's launcher intent and then
 * read its visible texts or views. Dialog choices are made on the latest AlertDialog, with the
 * main looper idled afterwards so the change is applied before it is checked. MainActivity.clock
 * is a shared static that the holiday tests replace, so reset puts the system clock back after
 * every test.
 */
package app.calderia.android

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    @After
    fun reset() {
        MainActivity.clock = Clock.systemDefaultZone()
    }

    // The stand-in's account (stubs/server/data.json).
    private fun signedIn() = AccountStore(app).save("K7P2-9QXM-4TRD", "RV-U-EF76F6CECD")

    // As Android starts the app: its launcher intent opens the home screen.
    private fun open(): MainActivity {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Fails if the launcher entry points anywhere other than MainActivity.
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    }

    private fun screen(activity: MainActivity) = shownTexts(activity.window.decorView)

    private fun pick(index: Int) {
        // Selects an item by index in the newest dialog; idling runs the posted work so the screen
        // shows the choice.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun signsInAndOutAgainstTheStandIn() {
        val activity = open()
        // Types the code into the screen's only text field.
        allViews(activity.window.decorView).filterIsInstance<EditText>().single().setText("K7P2-9QXM-4TRD")
        clickText(activity, "Войти")
        // Sign-in finishes off the main thread, so the test polls until the sign-out entry
        // appears.
        pollUntil { "Выйти из аккаунта" in screen(activity) }
        assertEquals("K7P2-9QXM-4TRD", AccountStore(app).load())
        assertEquals("RV-U-EF76F6CECD", AccountStore(app).accountId())
        // Closes a dialog sign-in may have left open; the ?. allows for there being none.
        ShadowAlertDialog.getLatestAlertDialog()?.dismiss()

        clickText(activity, "Выйти из аккаунта")
        val confirm = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Выйти из аккаунта и отключить VPN?", shadowOf(confirm).message.toString())
        // Confirming clears the saved code, and idling lets the screen return to the sign-in form.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(AccountStore(app).load())
        assertTrue("Войти" in screen(activity))
    }

    @Test
    fun emptyCodeAsksForIt() {
        val activity = open()
        clickText(activity, "Войти")
        // An empty code gives a toast and saves nothing.
        assertTrue(toastText().contains("Введите личный код."))
        assertNull(AccountStore(app).load())
    }

    @Test
    fun powerButtonConnectsAndDisconnects() {
        signedIn()
        val activity = open()
        allViews(activity.window.decorView).filterIsInstance<PowerButton>().single().performClick()
        // Robolectric's VpnService.prepare asks for the permission; the user grants it.
        val permission = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(permission.intent, Activity.RESULT_OK, null)
        val start = shadowOf(activity).nextStartedService
        assertEquals("app.calderia.android.START_PROFILE", start.action)
        // The service is driven by hand with the activity's own intent and startId 1.
        val service = Robolectric.buildService(CaldeRiaService::class.java, start).create().startCommand(0, 1)
        // Up to 90 s for the static state to read connected, then for the screen to follow.
        pollUntil(90) { CaldeRiaService.state == "connected" }
        pollUntil { "VPN подключён" in screen(activity) }

        allViews(activity.window.decorView).filterIsInstance<PowerButton>().single().performClick()
        val stop = shadowOf(activity).nextStartedService
        assertEquals("app.calderia.android.STOP", stop.action)
        // The stop intent goes to the same service instance with startId 2.
        service.get().onStartCommand(stop, 0, 2)
        pollUntil { CaldeRiaService.state == "disconnected" }
        pollUntil { "VPN выключен" in screen(activity) }
    }

    @Test
    fun swipedThumbStaysAtItsEndWhileLoading() {
        signedIn()
        val activity = open()
        val button = allViews(activity.window.decorView).filterIsInstance<PowerButton>().single()
        // A click that starts loading at once, so the swiped end is held.
        button.setOnClickListener { button.updateState(loading = true, connected = false) }
        // Reads the private thumbPosition field by reflection.
        val thumb = PowerButton::class.java.getDeclaredField("thumbPosition").apply { isAccessible = true }
        val y = button.height / 2f
        fun drag(from: Float, to: Float) {
            val moves = listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to)
            moves.forEach { (action, x) -> button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0)) }
            // Advances 300 ms of looper time so any thumb animation finishes before the field is
            // read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        }
        // From 10% to 90% of the width is a full swipe; with loading started by the click, the
        // thumb must stay at the far end, read as 278f.
        drag(button.width * .1f, button.width * .9f)
        assertEquals(278f, thumb.get(button))
        // A short drag while loading is not a swipe, and leaves the thumb held.
        drag(button.width * .5f, button.width * .5f + ViewConfiguration.get(app).scaledTouchSlop * 2)
        assertEquals(278f, thumb.get(button))
    }

    @Test
    fun languageChangeTranslatesTheScreen() {
        signedIn()
        val activity = open()
        clickText(activity, "Язык приложения")
        // Item 1 of the language list is English, checked through the new labels.
        pick(1)
        assertTrue(screen(activity).containsAll(listOf("App language", "Account dashboard", "Sign out", "English")))

        clickText(activity, "App language")
        // Item 2 is Kazakh; its label is taken from InterfaceLanguage.translate rather than
        // written out.
        pick(2)
        val kazakh = InterfaceLanguage.translate("kk", "Личный кабинет")
        // Guards against a missing translation, which would let the next check pass on the Russian
        // text.
        assertNotEquals("Личный кабинет", kazakh)
        assertTrue(screen(activity).containsAll(listOf(kazakh, "Қазақша")))
    }

    @Test
    fun themeChangeRecolours() {
        signedIn()
        val activity = open()
        val root = root(activity)
        // The light theme's background before any change.
        assertEquals(0xfffaf9fc.toInt(), (root.background as ColorDrawable).color)
        clickText(activity, "Тема")
        pick(1)
        // Item 1 of the theme list stores dark under theme in the settings preferences, and the
        // same root view is recoloured in place.
        assertEquals("dark", app.getSharedPreferences("settings", 0).getString("theme", null))
        assertEquals(0xff282731.toInt(), (root.background as ColorDrawable).color)
        assertTrue("Тёмная" in screen(activity))
    }

    // The screen's root holds the holiday layer, the scrolling content and the layer's controls.
    private fun root(activity: MainActivity) = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

    /**
     * Index 2 is the controls layer, after the holiday layer and the scrolling content.
     */
    private fun holidayControls(activity: MainActivity) = root(activity).getChildAt(2) as FrameLayout

    @Test
    fun holidayLayerShowsItsSignalOnTwentyFirstNovember() {
        // Fixed at noon UTC on the holiday, so the layer's signal button is shown.
        MainActivity.clock = Clock.fixed(Instant.parse("2025-11-21T12:00:00Z"), ZoneOffset.UTC)
        signedIn()
        val activity = open()
        val signal = allViews(holidayControls(activity)).filterIsInstance<ImageButton>().single()
        // Polls until the button is both visible and laid out with a width before clicking it.
        pollUntil { signal.isShown && signal.width > 0 }
        signal.performClick()
        assertTrue("21 ноября отмечается Всемирный день телевидения." in shownTexts(holidayControls(activity)))
    }

    @Test
    fun holidayLayerHiddenOnOtherDays() {
        MainActivity.clock = Clock.fixed(Instant.parse("2025-11-22T12:00:00Z"), ZoneOffset.UTC)
        signedIn()
        val activity = open()
        // Idled so any posted work that could show the layer has already run.
        shadowOf(Looper.getMainLooper()).idle()
        // Child 0, the holiday layer, stays GONE on any other day, and so do its controls.
        assertEquals(View.GONE, root(activity).getChildAt(0).visibility)
        assertEquals(View.GONE, holidayControls(activity).visibility)
        // No signal button is on screen anywhere under the controls.
        assertTrue(allViews(holidayControls(activity)).none { it is ImageButton && it.isShown })
    }
}
