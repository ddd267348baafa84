/*
 * Drives MainActivity under Robolectric against a local StubServer and checks its start screen,
 * offline dialog, update check, link routing, downloads, sharing, file chooser, back handling,
 * auto-logout and restore. JUnit builds a new instance per test, so each test gets its own stub
 * from the property initializer; @Before points the app at it and @After stops it. launch() then
 * builds the activity, and the getters find the WebView, splash and JavaScript bridge through the
 * view tree on every access. Work the app posts to the paused main looper runs only when a test
 * idles it, so assertions follow idle(), idleFor() or idleUntil().
 */
package com.zenvalix.myapplication

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import stubs.StubServer

/**
 * The Robolectric runner supplies the Android framework shadows that shadowOf() reads throughout.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    // Serves the manifest's versionName: no update dialog unless a test asks for one.
    private val stub = StubServer("1.0").start()
    /**
     * Four arbitrary bytes that the save and share tests expect to find written back unchanged.
     */
    private val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())
    /**
     * Wraps those bytes as a base64 data URL, the form the bridge methods take; NO_WRAP keeps the
     * base64 free of line breaks.
     */
    private val pngDataUrl = "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP)

    /**
     * Set by launch(); any getter below throws if used before launch() because the lateinit is
     * still unset.
     */
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * The getters query afresh on each access, so after controller.recreate() they return the new
     * activity's views rather than stale ones.
     */
    private val activity get() = controller.get()
    private val screen get() = activity.screen()
    /**
     * The screen's child 0 is the WebView and child 1 the splash laid over it; these tests depend
     * on that order.
     */
    private val webView get() = screen.getChildAt(0) as WebView
    private val splash get() = screen.getChildAt(1) as ViewGroup
    /**
     * The object the activity registered on the WebView under the name AndroidShare; tests call
     * its methods directly, as page JavaScript would.
     */
    private val bridge get() = shadowOf(webView).getJavascriptInterface("AndroidShare") as MainActivity.AndroidShareBridge

    @Before
    fun pointAtStub() = pointAt(stub)

    @After
    fun stopStub() = stub.stop()

    /**
     * setup() runs create, start, postCreate, resume and visible, so the site load has already
     * been requested when this returns.
     */
    private fun launch() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Runs only the tasks already due on the main looper; delayed tasks need idleFor() to advance
     * the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Returns null when no dialog has been shown, which the update tests use to prove that nothing
     * appeared.
     */
    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * Idles after the click so that any work the button handler posted runs before the caller
     * asserts.
     */
    private fun click(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        idle()
    }

    /**
     * Its requests are kept in queue order, so getRequest(0) is the first download the activity
     * queued.
     */
    private fun downloads() = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)

    /**
     * A main-frame GET with a user gesture and no headers around the given URL, as the WebView
     * would pass for a tapped link.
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
     * Pops the next started activity, checks that it is a chooser with this title and returns the
     * intent it wraps; the !! fails the test if that intent is missing.
     */
    private fun chooserTarget(title: String): Intent {
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(title, chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        @Suppress("DEPRECATION")
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    // Start and splash

    @Test
    fun splashShowsProgressWhileSiteLoadsThenGoes() {
        launch()
        // Only the prefix is checked, so the value after v= may vary.
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("${stub.url}/?app=1&v="))
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        assertNotNull((splash.getChildAt(0) as ImageView).drawable)
        // The percentage label is child 1 of the splash's third child.
        val progressText = (splash.getChildAt(2) as ViewGroup).getChildAt(1) as TextView

        // Calling the chrome client directly simulates page progress without a real page.
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 40)
        assertEquals("40%", progressText.text.toString())
        assertEquals(View.VISIBLE, splash.visibility)

        shadowOf(webView).webChromeClient.onProgressChanged(webView, 100)
        // At 100 the splash is not hidden at once; a second of looper time lets it reach GONE with
        // the WebView fully opaque.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, splash.visibility)
        assertEquals(1f, webView.alpha)
    }

    // No connection

    @Test
    fun offlineDialogRetryLoadsSiteOnceOnline() {
        // Drops NET_CAPABILITY_INTERNET before launch so that the activity starts without a
        // connection.
        setInternet(false)
        launch()
        val dialog = latestDialog()
        assertEquals("Nessuna connessione internet", shadowOf(dialog).title)
        assertNull(shadowOf(webView).lastLoadedUrl)

        // Internet comes back before Retry, so the retry path finds a connection.
        setInternet(true)
        click(dialog, AlertDialog.BUTTON_POSITIVE)
        assertFalse(dialog.isShowing)
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("${stub.url}/?app=1&v="))
        assertEquals(View.VISIBLE, splash.visibility)
    }

    @Test
    fun retryWhileOfflineShowsDialogAgainAndExitCloses() {
        setInternet(false)
        launch()
        val first = latestDialog()
        click(first, AlertDialog.BUTTON_POSITIVE)
        // A retry while still offline brings the dialog back only after some looper time; 300 ms
        // is enough for it to appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val again = latestDialog()
        // Identity check: a new dialog, not the first one shown again.
        assertTrue(again !== first && again.isShowing)
        assertNull(shadowOf(webView).lastLoadedUrl)

        click(again, AlertDialog.BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
    }

    // Update check

    @Test
    fun newerVersionOffersDownloadOfApk() {
        // A second stub reporting 2.0, newer than the 1.0 served by the default stub.
        val newer = StubServer("2.0").start()
        MainActivity.siteUrl = newer.url
        launch()
        // The reply is handled off the main thread, so this idles until the dialog appears or 5 s
        // pass.
        idleUntil { latestDialog() != null }
        // Stopping here still works, because the download manager shadow only records the request.
        newer.stop()

        val dialog = latestDialog()
        assertEquals("Aggiornamento disponibile", shadowOf(dialog).title)
        assertEquals("Versione attuale: 1.0\nNuova versione: 2.0", shadowOf(dialog).message)
        click(dialog, AlertDialog.BUTTON_POSITIVE)
        // The positive button queues the apkUrl that the newer stub returned, saved into the
        // public Download folder.
        val apk = shadowOf(downloads().getRequest(0))
        assertEquals("${newer.url}/zenvalix.apk", apk.uri.toString())
        assertTrue(apk.destination.toString().endsWith("/Download/zenvalix.apk"))
        assertEquals("APK in download", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sameVersionOrReplyThatIsNotJsonShowsNothing() {
        launch()
        // The condition never holds, so this always spends the full 5 s and gives the background
        // check time to finish.
        idleUntil { false }
        assertTrue("GET /app-version" in stub.requests)
        assertNull(latestDialog())

        MainActivity.siteUrl = "${stub.url}/none" // the stub answers 404 with a page that is not JSON
        launch()
        idleUntil { false }
        // The recorded path shows that the check ran against the new siteUrl and that its non-JSON
        // reply produced no dialog.
        assertTrue("GET /none/app-version" in stub.requests)
        assertNull(latestDialog())
    }

    @Test
    fun updateReplyAfterScreenIsGoneShowsNoDialog() {
        val newer = StubServer("2.0").start()
        MainActivity.siteUrl = newer.url
        // No idling in between: the reply can only be handled once the screen is gone.
        Robolectric.buildActivity(MainActivity::class.java).create().start().resume().pause().stop().destroy()
        // Waits the full 5 s unless a dialog turns up, in which case the assertion below fails.
        idleUntil { latestDialog() != null }
        newer.stop()
        assertNull(latestDialog())
    }

    // Links

    @Test
    fun linksDownloadApkOpenAppsOrStayInWebView() {
        launch()
        // nextStartedActivity removes each activity it returns, so every check below sees only the
        // link just tried.
        val client = shadowOf(webView).webViewClient

        // A link ending in .apk goes to the download manager and is kept out of the WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://files.example/app.apk")))
        assertEquals("https://files.example/app.apk", shadowOf(downloads().getRequest(0)).uri.toString())

        // A blob URL is handed back to the page as a fetch() of the JSON-quoted URL in evaluated
        // JavaScript.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("blob:https://files.example/1")))
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("fetch(${JSONObject.quote("blob:https://files.example/1")})"))

        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:me@example.com")))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("mailto:me@example.com", opened.dataString)

        // A URL on the stub's own host stays in the WebView (false) and starts no activity.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("${stub.url}/page")))
        assertNull(shadowOf(activity).nextStartedActivity)

        // Other https hosts are opened through an outside viewer.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://www.example.com/page")))
        assertEquals("https://www.example.com/page", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun linkNoAppHandlesSaysSo() {
        launch()
        // With checkActivities(true), startActivity throws when no activity resolves the intent,
        // which is the failure this test drives.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request("geo:0,0")))
        idle()
        assertEquals("Impossibile aprire il link", ShadowToast.getTextOfLatestToast())
    }

    // File downloads

    @Test
    fun downloadListenerQueuesFileWithCookiesAndUserAgent() {
        launch()
        val url = "${stub.url}/files/report"
        CookieManager.getInstance().setCookie(url, "session=abc")
        // The arguments are URL, user agent, Content-Disposition, MIME type and content length.
        shadowOf(webView).downloadListener.onDownloadStart(
            url, "TestAgent", "attachment; filename=\"report.pdf\"", "application/pdf", 10
        )
        idle()

        val file = shadowOf(downloads().getRequest(0))
        // The title report.pdf matches the Content-Disposition filename, while the URL ends only
        // in report.
        assertEquals("report.pdf", file.title)
        assertTrue(file.destination.toString().endsWith("/Download/report.pdf"))
        // requestHeaders is a list of pairs; associate keeps the last value for each name.
        val headers = file.requestHeaders.associate { it.first to it.second }
        assertEquals("session=abc", headers["Cookie"])
        assertEquals("TestAgent", headers["User-Agent"])
        assertEquals("Download avviato", ShadowToast.getTextOfLatestToast())
    }

    // Share image

    @Test
    fun shareImageWritesFileAndSharesItThroughFileProvider() {
        launch()
        // The title "my photo" is written as my_photo.png under shared_images in the cache
        // directory.
        bridge.shareImage(pngDataUrl, "my photo")
        idle()

        val file = File(activity.cacheDir, "shared_images/my_photo.png")
        assertArrayEquals(png, file.readBytes())
        val send = chooserTarget("Condividi immagine")
        assertEquals("image/png", send.type)
        // The stream is a content URI under the app's FileProvider authority rather than a file
        // path.
        @Suppress("DEPRECATION")
        assertEquals(
            "content://com.zenvalix.myapplication.fileprovider/shared_images/my_photo.png",
            send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString()
        )
    }

    // Share text

    @Test
    fun shareTextOpensChooserWithSubjectTextAndUrl() {
        launch()
        bridge.shareText("Title", "Look", "https://www.example.com/p")
        idle()

        val send = chooserTarget("Condividi con")
        assertEquals("text/plain", send.type)
        assertEquals("Title", send.getStringExtra(Intent.EXTRA_SUBJECT))
        // Text and URL are joined with a newline into EXTRA_TEXT, and the title becomes
        // EXTRA_SUBJECT.
        assertEquals("Look\nhttps://www.example.com/p", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    // Direct download and save image, through MediaStore

    private fun saved(collection: Uri, save: () -> Unit): Pair<ByteArray, String?> {
        // The test expects the single MediaStore insert to come back as collection/1, so it
        // registers a sink for that URI to capture the written bytes and returns them with the
        // inserted RELATIVE_PATH.
        val sink = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(Uri.withAppendedPath(collection, "1"), sink)
        save()
        idle()
        // single() fails the test unless exactly one insert happened.
        val values = shadowOf(activity.contentResolver).insertStatements.single().contentValues
        return sink.toByteArray() to values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)
    }

    @Test
    fun downloadBase64FileSavesToDownloads() {
        launch()
        val (bytes, path) = saved(MediaStore.Downloads.EXTERNAL_CONTENT_URI) { bridge.downloadBase64File(pngDataUrl, "x") }
        assertArrayEquals(png, bytes)
        assertEquals("Download/ZenvaLix", path)
        assertEquals("Download completato", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun saveImageSavesToPictures() {
        launch()
        val (bytes, path) = saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) { bridge.saveImage(pngDataUrl, "x") }
        assertArrayEquals(png, bytes)
        assertEquals("Pictures/ZenvaLix", path)
        assertEquals("Immagine salvata", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun emptyOrUndecodableDataUrlSavesNothing() {
        launch()
        // A data URL with an empty payload is reported as a failed download.
        bridge.downloadBase64File("data:image/png;base64,", "x")
        idle()
        assertEquals("Download fallito", ShadowToast.getTextOfLatestToast())

        // A single base64 character cannot be decoded, so this save fails too.
        bridge.saveImage("data:image/png;base64,A", "x")
        idle()
        assertEquals("Salvataggio fallito", ShadowToast.getTextOfLatestToast())
        // Neither failed attempt created a MediaStore row.
        assertTrue(shadowOf(activity.contentResolver).insertStatements.isEmpty())
    }

    @Test
    fun saveUpToAndroid9AsksStoragePermissionThenSaves() {
        launch()
        val sdk = Build.VERSION.SDK_INT
        // Makes the activity see Android 9, where writing to shared storage needs
        // WRITE_EXTERNAL_STORAGE; finally restores the real SDK_INT so later tests are unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            bridge.saveImage(pngDataUrl, "x")
            idle()
            // The save waits on the permission answer, so the request is read from the shadow.
            val asked = shadowOf(activity).lastRequestedPermission
            assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions)

            // Robolectric does not answer the request by itself: the test grants the permission
            // and then delivers the result by hand.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            @Suppress("DEPRECATION")
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            idle()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // On this path the file lands directly in public Pictures/ZenvaLix, named from the title
        // with .png added.
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ZenvaLix/x.png")
        assertArrayEquals(png, file.readBytes())
        assertEquals("Immagine salvata", ShadowToast.getTextOfLatestToast())
    }

    // Page hooks

    @Test
    fun pageHooksAreInjectedAndUnsupportedShareAlertSharesNatively() {
        launch()
        val scripts = mutableListOf<String>()
        // Records scripts instead of running them, so the scripts that onPageFinished injects can
        // be checked in order.
        val page = object : WebView(activity) {
            override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
                scripts += script
            }
        }
        shadowOf(webView).webViewClient.onPageFinished(page, stub.url)
        assertTrue(scripts[0].contains("window.sharePhoto") && scripts[0].contains("AndroidShare.saveImage"))
        assertTrue(scripts[1].contains("a[href\$=\".apk\"]"))

        var confirmed = false
        // The lambda is the ResultReceiver, called when the handler confirms or cancels the alert.
        val result = JsResult { confirmed = true }
        // This exact alert text is handled by the client: it returns true, confirms the result and
        // evaluates script that shares through AndroidShare.shareImage.
        assertTrue(shadowOf(webView).webChromeClient.onJsAlert(webView, stub.url, "Condivisione non supportata!", result))
        assertTrue(confirmed)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("AndroidShare.shareImage"))
    }

    // File chooser

    private fun chooseFiles(resultCode: Int, data: Intent?): Array<Uri>? {
        // Starts as an empty array, so a null afterwards proves that the callback ran with null
        // rather than being skipped.
        var picked: Array<Uri>? = arrayOf()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        // The client must return true, keeping the callback, and start the createIntent() intent
        // for a result.
        assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, { picked = it }, params))
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        // Feeds the picker's result back to the activity, which passes it to the callback.
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
        idle()
        return picked
    }

    @Test
    fun fileChooserHandsPickedFilesToPage() {
        launch()
        val one = Uri.parse("content://media/1")
        val two = Uri.parse("content://media/2")
        // Several picks arrive as ClipData.
        val several = Intent().apply { clipData = ClipData.newRawUri("", one).apply { addItem(ClipData.Item(two)) } }
        assertArrayEquals(arrayOf(one, two), chooseFiles(Activity.RESULT_OK, several))
        // A single pick arrives as the intent's data instead.
        assertArrayEquals(arrayOf(one), chooseFiles(Activity.RESULT_OK, Intent().setData(one)))
    }

    @Test
    fun cancelledFileChooserGivesPageNothing() {
        launch()
        assertNull(chooseFiles(Activity.RESULT_CANCELED, null))
    }

    // Back

    @Test
    fun backGoesBackInHistoryThenLogsOutAndCloses() {
        launch()
        // While there is history, back goes back one page and the activity stays.
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        // With no history, back finishes the activity and the session requests follow on another
        // thread; the wait ends on /cleanup-session, and by then /logout is expected too.
        assertTrue(activity.isFinishing)
        idleUntil { "POST /cleanup-session" in stub.requests }
        assertTrue("POST /logout" in stub.requests)
    }

    // Auto-logout

    @Test
    fun leavingScreenLogsOutAfterDelayAndClearsCookies() {
        launch()
        CookieManager.getInstance().setCookie(stub.url, "session=abc")
        controller.pause().stop()
        // After 14 s of looper time the logout delay has not yet elapsed, so no session has ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14))
        assertTrue(stub.endedSessions.isEmpty())

        // One more second crosses the delay; the requests then run off the main thread, so
        // idleUntil waits until the cookie is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        idleUntil { CookieManager.getInstance().getCookie(stub.url) == null }
        // The session cookie was sent to both /logout and /cleanup-session.
        assertEquals(listOf("session=abc"), stub.endedSessions)
        assertEquals(listOf("session=abc"), stub.clearedSessions)
        assertNull(CookieManager.getInstance().getCookie(stub.url))
    }

    @Test
    fun comingBackWithinDelayCancelsLogout() {
        launch()
        controller.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // Coming back after 10 s, inside the delay, cancels the pending logout; the further 10 s
        // and 5 s show that it never fires.
        controller.restart().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        idleUntil { false }
        assertFalse("POST /logout" in stub.requests)
    }

    @Test
    fun leavingForAppsShareSheetKeepsSessionUntilAppIsLeft() {
        launch()
        // Sharing marks the next stop as a visit to another app's share sheet, so even 20 s away
        // causes no logout.
        bridge.shareText("Title", "Look", stub.url)
        idle()
        controller.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        idleUntil { false }
        assertFalse("POST /logout" in stub.requests)

        // After returning, a plain pause is enough to start the delay again, and 15 s later
        // /logout is sent.
        controller.restart().resume().pause()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        idleUntil { "POST /logout" in stub.requests }
        assertTrue("POST /logout" in stub.requests)
    }

    // Restore

    @Test
    fun recreatedActivityRestoresWebViewWithoutSplash() {
        launch()
        // recreate() saves and restores the instance state: the new WebView is restored instead of
        // loading a URL, and the splash stays hidden.
        controller.recreate()
        assertEquals(View.GONE, splash.visibility)
        assertEquals(1f, webView.alpha)
        assertNull(shadowOf(webView).lastLoadedUrl)
    }
}
