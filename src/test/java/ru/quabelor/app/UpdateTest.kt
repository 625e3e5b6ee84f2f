/*
 * Checks the APK update flow in SettingsActivity against a local HTTPS server. The server holds
 * two real APKs built with aapt, with version codes 6 and 5, and one file that is not an APK.
 * serve builds these, creates a self-signed TLS context with keytool and makes its socket factory
 * the HttpsURLConnection default. It then starts the server on a free port, and stop restores the
 * saved default. check enters a URL, clicks the check button and polls until the button is enabled
 * again, then returns the status text. keytool under java.home and aapt on the PATH must exist.
 */
package ru.quabelor.app

import android.content.Intent
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.quabelor.app.schedule.ScheduleStore

@RunWith(RobolectricTestRunner::class)
class UpdateTest {

    private lateinit var server: HttpsServer
    private lateinit var base: String
    /**
     * This is captured when the test object is built, before serve replaces the default, so stop
     * can put the original factory back for later tests.
     */
    private val systemTls: SSLSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()

    /** TLS с самоподписанным сертификатом на 127.0.0.1: сервер его предъявляет, клиент ему доверяет. */
    private fun tls(): SSLContext {
        val file = File(Files.createTempDirectory("tls").toFile(), "key.p12")
        val keytool = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
            "-ext", "san=ip:127.0.0.1", "-keystore", file.path, "-storepass", "secret").inheritIO().start()
        // A nonzero keytool exit fails here, before the missing or broken keystore is loaded.
        assertEquals(0, keytool.waitFor())
        val store = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, "secret".toCharArray()) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, "secret".toCharArray()) }
        // The trust managers come from the same keystore that holds the server key, so the client
        // accepts this self-signed certificate.
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, trust.trustManagers, null) }
    }

    /** Настоящий APK с заданным versionCode, собранный aapt. */
    private fun apk(versionCode: Int): ByteArray {
        val dir = Files.createTempDirectory("apk").toFile()
        val manifest = File(dir, "AndroidManifest.xml")
        // The manifest carries only the package, versionCode and versionName; apk(6), for example,
        // gives versionName "v6".
        manifest.writeText(
            """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="ru.quabelor.app" """ +
                """android:versionCode="$versionCode" android:versionName="v$versionCode"/>"""
        )
        val out = File(dir, "app.apk")
        // aapt packages the manifest against the framework resources and writes the APK with -F. A
        // nonzero exit fails the setup.
        val aapt = ProcessBuilder("aapt", "package", "-M", manifest.path,
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.path).inheritIO().start()
        assertEquals(0, aapt.waitFor())
        return out.readBytes()
    }

    @Before
    fun serve() {
        val files = mapOf("/new.apk" to apk(6), "/old.apk" to apk(5), "/junk.apk" to "не apk".toByteArray())
        val tls = tls()
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        // Port 0 lets the system pick a free port, and backlog 0 uses its default.
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/") { ex ->
            val body = files[ex.requestURI.path]
            // Unknown paths get 404 with length -1, meaning no body. Known paths get 200 with
            // their exact byte count.
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1L)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        server.start()
        // The base URL uses the actually bound port read back from the server.
        base = "https://127.0.0.1:${server.address.port}"
    }

    @After
    fun stop() {
        server.stop(0)
        HttpsURLConnection.setDefaultSSLSocketFactory(systemTls)
    }

    private fun check(settings: SettingsActivity, url: String): String {
        settings.findViewById<EditText>(R.id.updateUrlInput).setText(url)
        val button = settings.findViewById<Button>(R.id.checkUpdateButton)
        button.performClick()
        // The button stays disabled while a check runs. The loop sleeps 20 ms and calls idle(0)
        // each round for up to 10 seconds. After a timeout it returns whatever status is shown,
        // which then fails the caller's assertion.
        val deadline = System.currentTimeMillis() + 10_000
        while (!button.isEnabled && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            idle(0)
        }
        return settings.findViewById<TextView>(R.id.updateStatus).text.toString()
    }

    @Test
    fun newerApkIsDownloadedAndInstalledAfterPermission() {
        val settings = start(SettingsActivity::class.java)
        assertEquals("Версия 1.0-vibetest3 (код 5)", settings.findViewById<TextView>(R.id.updateStatus).text)
        // With installs from unknown sources denied, the check ends with a permission prompt. It
        // also starts ACTION_MANAGE_UNKNOWN_APP_SOURCES for a result.
        shadowOf(app().packageManager).setCanRequestPackageInstalls(false)
        assertEquals("Разрешите установку приложений из этого источника", check(settings, " $base/new.apk "))
        assertEquals("$base/new.apk", ScheduleStore.getUpdateUrl(app()))
        val ask = shadowOf(settings).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.intent.action)

        // Once the permission is granted and RESULT_OK is delivered, the install intent is an
        // ACTION_VIEW of the APK MIME type. It carries a fileprovider content URI and the
        // read-grant flag.
        shadowOf(app().packageManager).setCanRequestPackageInstalls(true)
        shadowOf(settings).receiveResult(ask.intent, android.app.Activity.RESULT_OK, null)
        val install = nextStarted(settings)!!
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("ru.quabelor.app.fileprovider", install.data!!.authority)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // A fresh screen with the permission already granted reports code 6 and goes straight to
        // the install intent.
        val again = start(SettingsActivity::class.java)
        assertEquals("Доступна версия с кодом 6", check(again, "$base/new.apk"))
        assertEquals(Intent.ACTION_VIEW, nextStarted(again)!!.action)
    }

    @Test
    fun updateErrorsAreShown() {
        val settings = start(SettingsActivity::class.java)
        // Blank, ftp and http input each give a toast without starting a check, and no URL is
        // stored.
        settings.findViewById<EditText>(R.id.updateUrlInput).setText("  ")
        settings.findViewById<Button>(R.id.checkUpdateButton).performClick()
        assertEquals("Укажите ссылку на APK", ShadowToast.getTextOfLatestToast())
        settings.findViewById<EditText>(R.id.updateUrlInput).setText("ftp://127.0.0.1/new.apk")
        settings.findViewById<Button>(R.id.checkUpdateButton).performClick()
        assertEquals("Ссылка должна начинаться с https://", ShadowToast.getTextOfLatestToast())
        settings.findViewById<EditText>(R.id.updateUrlInput).setText("http://127.0.0.1/new.apk")
        settings.findViewById<Button>(R.id.checkUpdateButton).performClick()
        assertEquals("Ссылка должна начинаться с https://", ShadowToast.getTextOfLatestToast())
        assertEquals("", ScheduleStore.getUpdateUrl(app()))

        // Server-side failures: 404 for an unknown path, a rejected non-APK body, and code 5,
        // equal to the installed one, reported as latest.
        assertEquals("Ошибка сервера: HTTP 404", check(settings, "$base/missing.apk"))
        assertEquals("Файл не является APK", check(settings, "$base/junk.apk"))
        assertEquals("Установлена последняя версия", check(settings, "$base/old.apk"))
    }
}
