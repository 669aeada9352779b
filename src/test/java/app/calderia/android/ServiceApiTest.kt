package app.calderia.android

import java.io.IOException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ServiceApiTest {
    private val api = ServiceApi(RuntimeEnvironment.getApplication())

    @Before
    fun ready() = awaitStandIn()

    @After
    fun reset() {
        System.clearProperty("http.nonProxyHosts")
        // The preference is the process's; later tests start with the primary first.
        ServiceEndpoints.remember(ServiceEndpoints.primary)
    }

    /**
     * Gives the IOException's message, or null when the request succeeds.
     */
    private fun failure(path: String, code: String) =
        try { api.request(path, code); null } catch (e: IOException) { e.message }

    @Test
    fun fallsBackToTheMirrorAndRemembersIt() {
        // The primary is then dialled directly on 127.0.0.1:443, where nothing listens.
        System.setProperty("http.nonProxyHosts", "api.service.example")
        assertEquals("RV-U-EF76F6CECD", api.request("account", "K7P2-9QXM-4TRD").getJSONObject("account").getString("id"))
        assertEquals(ServiceEndpoints.mirror, ServiceEndpoints.origins().first())
    }

    @Test
    fun failuresCarryTheUsersText() {
        assertEquals("Сервис больше не принимает сохранённый доступ. Войдите снова, чтобы восстановить подключение.",
            failure("account", "AAAA-BBBB-CCCC"))
        // For this access code the message is whatever InterfaceLanguage.apiErrorKey gives for
        // DEVICE_REVOKED.
        assertEquals(InterfaceLanguage.apiErrorKey("DEVICE_REVOKED"), failure("account", "R5TJ-6YBE-1KGQ"))
        // An unknown path gets the stand-in's plain-text 404.
        assertEquals("Некорректный ответ сервиса.", failure("no-such-path", "K7P2-9QXM-4TRD"))
    }
}
