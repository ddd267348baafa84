/*
 * Wraps a web site in a full-screen WebView and connects its pages to native sharing, saving and
 * downloads. onCreate builds the views in code, with a splash overlay that shows load progress and
 * fades out at 100%. After each page load, injected scripts route the page's share, save and
 * download actions to the AndroidShareBridge object. The bridge writes canvas images to the cache
 * for the share sheet, or to public storage. Plain URLs go to DownloadManager, and blob URLs are
 * read inside the page and sent back as data URLs. Leaving the app schedules a delayed session
 * logout, which onResume cancels; a version endpoint is checked at each start to offer an APK
 * download.
 */
package com.zenvalix.myapplication

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.media.MediaScannerConnection
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri

import java.io.File
import java.io.FileOutputStream

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

class MainActivity : ComponentActivity() {

    /**
     * The URLs are mutable, and every address the activity builds reads them at the moment of the
     * call, so a value assigned before the activity starts is used for loading, logout, update
     * checks and the external-host test.
     */
    companion object {
        // Base addresses of the web site and of the session server; the start and the tests
        // point them at the stub server on this machine.
        var siteUrl = "https://www.app-site.example"
        var sessionServerUrl = "https://session-server.example"
    }

    /**
     * These lateinit views are assigned in onCreate before any client or dialog that reads them
     * can run; the chrome client, the retry dialog and the logout cleanup all use them.
     */
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var progressText: TextView

    /**
     * The splash sits above the WebView in the FrameLayout and is clickable and focusable, so
     * while it is visible, touches stop there instead of reaching the page.
     */
    private lateinit var splashOverlay: LinearLayout

    /**
     * Holds the WebView's pending file-chooser callback from onShowFileChooser until
     * fileChooserLauncher answers it. It is set only while a chooser is pending and reset to null
     * once answered or abandoned.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * These four fields are filled only when a DownloadManager download must wait for the storage
     * permission on Android 9 and lower. startPendingDownload consumes them, and a denial clears
     * them.
     */
    private var pendingDownloadUrl: String? = null
    private var pendingDownloadContentDisposition: String? = null
    private var pendingDownloadMimeType: String? = null
    private var pendingDownloadUserAgent: String? = null
    /**
     * Holds the retry of a bridge save or download that waits for the storage permission. The
     * permission callback runs it on grant and resets it to null in every case.
     */
    private var pendingStorageSave: (() -> Unit)? = null

    // True while a screen the app opened itself (file chooser, share sheet, permission
    // dialog) is in front: the app is still in use, so onPause schedules no logout.
    private var appScreenOpen = false


    /**
     * Posting and removing go through this one main-looper handler, so removeCallbacks finds the
     * runnable that onPause queued.
     */
    private val appCloseHandler = Handler(Looper.getMainLooper())

    // Modifica il delay da qui, in millisecondi.
    // 15000 = 15 secondi. 30000 = 30 secondi. 45000 = 45 secondi.
    private val appCloseDelayMs = 15000L

    /**
     * A single Runnable instance is kept because removeCallbacks matches by identity; a new lambda
     * on each post could never be cancelled.
     */
    private val appCloseLogoutRunnable = Runnable {
        logoutSessionSilently()
    }

    /**
     * The WebView's clients, bridge and download listener are all installed before the first
     * loadUrl, so the first page's progress, navigation and finish events already pass through
     * them.
     */
    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // FrameLayout draws later children on top, so adding the splash after the WebView lets it
        // cover the page until it fades.
        val root = FrameLayout(this)

        webView = WebView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.BLACK)
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            // The WebView starts fully transparent; onProgressChanged fades it in at 100%, while
            // the restore and no-network paths set alpha to 1 directly.
            alpha = 0f
        }

        splashOverlay = LinearLayout(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.BLACK)
            alpha = 1f
            isClickable = true
            isFocusable = true
            // dp converts to pixels with the screen density, e.g. 28 at density 3.0 gives 84 px of
            // padding on each side.
            setPadding(dp(28), dp(28), dp(28), dp(28))
        }

        val logoView = ImageView(this).apply {
            layoutParams = LinearLayout.LayoutParams(dp(170), dp(170)).apply {
                bottomMargin = dp(26)
            }

            // The logo is looked up by name at runtime. getIdentifier returns 0 when no such
            // mipmap exists, and the ImageView is then left empty instead of crashing.
            val logoResId = resources.getIdentifier("logo", "mipmap", packageName)

            if (logoResId != 0) {
                setImageResource(logoResId)
            }

            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_CENTER
        }

        val titleText = TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = dp(22)
            }
            text = "Photo Hub Pro"
            setTextColor(Color.WHITE)
            textSize = 22f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            gravity = Gravity.CENTER
        }

        val progressContainer = LinearLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                dp(260),
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
        }

        // The horizontal style gives a determinate bar, and max 100 matches the 0–100 range that
        // WebChromeClient reports.
        progressBar = ProgressBar(
            this,
            null,
            android.R.attr.progressBarStyleHorizontal
        ).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(10)
            )
            max = 100
            progress = 0
            isIndeterminate = false
            progressDrawable.setTint(Color.parseColor("#1EA7FF"))
        }

        progressText = TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(12)
            }
            text = "0%"
            setTextColor(Color.parseColor("#7FD0FF"))
            textSize = 16f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            gravity = Gravity.CENTER
        }

        progressContainer.addView(progressBar)
        progressContainer.addView(progressText)

        splashOverlay.addView(logoView)
        splashOverlay.addView(titleText)
        splashOverlay.addView(progressContainer)

        root.addView(webView)
        root.addView(splashOverlay)

        setContentView(root)

        WebView.setWebContentsDebuggingEnabled(true)
        // Each launch starts with an empty WebView cache and history. Together with LOAD_NO_CACHE
        // and the timestamped start URL, this makes the first page come from the network.
        webView.clearCache(true)
        webView.clearHistory()

        val settings = webView.settings

        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.allowFileAccess = true
        settings.allowContentAccess = true
        settings.loadsImagesAutomatically = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.mediaPlaybackRequiresUserGesture = false
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        // An https page may not load http subresources at all.
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.setBuiltInZoomControls(false)
        settings.setDisplayZoomControls(false)
        settings.setSupportZoom(false)
        settings.setOffscreenPreRaster(true)

        // Cookies, including third-party ones, are kept in the shared CookieManager;
        // logoutSessionSilently and downloadFile later read them from there for their own
        // requests.
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        // The bridge appears to page scripts as window.AndroidShare; every injected script checks
        // for it before calling, and otherwise falls back to the page's own behaviour.
        webView.addJavascriptInterface(AndroidShareBridge(), "AndroidShare")

        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false

        // The listener forwards every WebView-started download to handleDownload, dropping the
        // content-length argument.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            handleDownload(url, userAgent, contentDisposition, mimeType)
        }

        webView.webChromeClient = object : WebChromeClient() {

            // Progress is reported on every page load, not only the first. Once the splash is
            // GONE, later runs only animate alphas that are already at their end values.
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                progressBar.progress = newProgress
                progressText.text = "$newProgress%"

                if (newProgress >= 100) {
                    webView.animate()
                        .alpha(1f)
                        .setDuration(180)
                        .start()

                    // The splash fades over 280 ms, longer than the WebView's 180 ms, so the page
                    // is fully visible before the cover disappears. The end action sets it to GONE
                    // so that it stops taking touches.
                    splashOverlay.animate()
                        .alpha(0f)
                        .setDuration(280)
                        .withEndAction {
                            splashOverlay.visibility = View.GONE
                        }
                        .start()
                }
            }

            // An alert containing that text ('sharing not supported') is taken over. It is
            // confirmed without showing a dialog, and a script shares the main canvas as an image,
            // or else the page title and URL as text. Returning true tells WebView that the alert
            // was handled; all other alerts get the default handling.
            override fun onJsAlert(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {
                if (message?.contains("Condivisione non supportata", ignoreCase = true) == true) {
                    // Confirming releases the page's blocked alert() call, which would otherwise
                    // wait because no dialog is shown.
                    result?.confirm()

                    // The canvas is chosen by id, or else as the first canvas larger than 500×500.
                    // JPEG at quality 0.95 is tried first, with PNG used when toDataURL throws.
                    view?.evaluateJavascript(
                        """
                        (function() {
                          try {
                            var canvas =
                              document.getElementById('glcanvas') ||
                              Array.from(document.querySelectorAll('canvas')).find(function(c){
                                return c.width > 500 && c.height > 500;
                              });

                            if (canvas && window.AndroidShare) {
                              var dataUrl;
                              try {
                                dataUrl = canvas.toDataURL('image/jpeg', 0.95);
                              } catch(e) {
                                dataUrl = canvas.toDataURL('image/png');
                              }
                              AndroidShare.shareImage(dataUrl, 'zenvalix-share.jpg');
                              return;
                            }

                            if (window.AndroidShare) {
                              AndroidShare.shareText(document.title, '', window.location.href);
                            }
                          } catch(e) {}
                        })();
                        """.trimIndent(),
                        null
                    )

                    return true
                }

                return super.onJsAlert(view, url, message, result)
            }

            // WebView expects every chooser callback to be answered, so any older pending one gets
            // null before the new one is stored. True is returned only when an activity was
            // actually launched. On every false path the stored callback is cleared, because
            // WebView must not receive an answer after a false return.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                this@MainActivity.filePathCallback?.onReceiveValue(null)
                this@MainActivity.filePathCallback = filePathCallback

                val intent = try {
                    fileChooserParams?.createIntent()
                } catch (e: Exception) {
                    this@MainActivity.filePathCallback = null
                    return false
                }

                return try {
                    if (intent != null) {
                        fileChooserLauncher.launch(intent)
                        // The flag is set after the launch succeeds, so the onPause caused by the
                        // chooser coming to the front schedules no logout.
                        appScreenOpen = true
                        true
                    } else {
                        this@MainActivity.filePathCallback = null
                        false
                    }
                } catch (e: Exception) {
                    this@MainActivity.filePathCallback = null
                    false
                }
            }
        }

        webView.webViewClient = object : WebViewClient() {

            // Returning true means the app handled the URL itself; returning false lets the
            // WebView load it.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                val uri = request?.url ?: return false
                val url = uri.toString()
                val scheme = uri.scheme ?: ""

                // Any URL ending in .apk, on any host, is passed to downloadApk instead of being
                // loaded.
                if (url.endsWith(".apk", ignoreCase = true)) {
                    downloadApk(url)
                    return true
                }

                // A blob URL can only be read inside the document that created it, so it is
                // fetched by script in the page instead of by DownloadManager.
                if (scheme == "blob") {
                    handleBlobDownload(url)
                    return true
                }

                // && binds tighter than ||, so this is two cases. One is a listed non-web scheme,
                // e.g. tel:123. The other is an http(s) main-frame navigation to a host other than
                // the site or session server, e.g. a top-level link to another domain. The same
                // link inside an iframe, or an unlisted scheme such as ftp, returns false and is
                // left to the WebView.
                if (
                    scheme != "http" &&
                    scheme != "https" &&
                    listOf("mailto", "tel", "sms", "smsto", "whatsapp", "geo", "market", "intent").contains(scheme) ||
                    // Links to other web sites open in the browser: the AndroidShare bridge is for the app's own pages.
                    (scheme == "http" || scheme == "https") && request.isForMainFrame &&
                    uri.host != siteUrl.toUri().host && uri.host != sessionServerUrl.toUri().host
                ) {
                    try {
                        startActivity(
                            if (scheme == "intent") {
                                // As a browser does: only browsable activities, chosen by the system.
                                Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                                    addCategory(Intent.CATEGORY_BROWSABLE)
                                    component = null
                                    selector = null
                                }
                            } else {
                                Intent(Intent.ACTION_VIEW, uri)
                            }
                        )
                    } catch (_: Exception) {
                        toast("Impossibile aprire il link")
                    }
                    return true
                }

                return false
            }

            // Both scripts are injected into every document once it finishes loading, because a
            // new document loses whatever the previous one had installed.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // A window flag keeps the hook from being installed twice in one document. The
                // page's sharePhoto, downloadDirectImage and saveImage are wrapped to try the
                // native bridge first and to call the originals only if there is no canvas or no
                // bridge. A capture-phase click listener runs before the page's own handlers and
                // matches the lowercased button or link text in order: 'condividi' means share,
                // 'salva diretto' means download, and exact 'salva', its emoji form or 'salva
                // foto' means save. The download check runs before the broader save checks.
                val jsHook = """
                (function() {
                  if (window.__zenvaLixApkFixInstalled) return;
                  window.__zenvaLixApkFixInstalled = true;

                  function getMainCanvas() {
                    return document.getElementById('glcanvas') ||
                           document.querySelector('#canvasContainer #glcanvas') ||
                           Array.from(document.querySelectorAll('canvas')).find(function(c){
                             return c && c.width > 500 && c.height > 500 && c.id !== 'histogram';
                           });
                  }

                  function getDataUrl() {
                    var canvas = getMainCanvas();
                    if (!canvas) return null;
                    try {
                      return canvas.toDataURL('image/jpeg', 0.95);
                    } catch (e) {
                      try {
                        return canvas.toDataURL('image/png');
                      } catch (e2) {
                        return null;
                      }
                    }
                  }

                  function cleanName(name) {
                    return String(name || '')
                      .replace(/\.[^.]+$/, '')
                      .replace(/[^\w\-]+/g, '_')
                      .replace(/^_+|_+$/g, '');
                  }

                  function buildName(suffix) {
                    try {
                      var p = new URLSearchParams(window.location.search);
                      var base = cleanName(p.get('name') || 'zenvalix');
                      return base + '_' + suffix + '.jpg';
                    } catch(e) {
                      return 'zenvalix_' + suffix + '.jpg';
                    }
                  }

                  function nativeShare() {
                    var data = getDataUrl();
                    if (!data || !window.AndroidShare) return false;
                    AndroidShare.shareImage(data, buildName('share'));
                    return true;
                  }

                  function nativeDownload() {
                    var data = getDataUrl();
                    if (!data || !window.AndroidShare) return false;
                    AndroidShare.downloadBase64File(data, buildName('download'));
                    return true;
                  }

                  function nativeSave() {
                    var data = getDataUrl();
                    if (!data || !window.AndroidShare) return false;
                    AndroidShare.saveImage(data, buildName('saved'));
                    return true;
                  }

                  var oldSharePhoto = window.sharePhoto;
                  window.sharePhoto = function() {
                    if (nativeShare()) return;
                    if (typeof oldSharePhoto === 'function') return oldSharePhoto.apply(this, arguments);
                  };

                  var oldDownloadDirectImage = window.downloadDirectImage;
                  window.downloadDirectImage = function() {
                    if (nativeDownload()) return;
                    if (typeof oldDownloadDirectImage === 'function') return oldDownloadDirectImage.apply(this, arguments);
                  };

                  var oldSaveImage = window.saveImage;
                  window.saveImage = function() {
                    if (nativeSave()) return;
                    if (typeof oldSaveImage === 'function') return oldSaveImage.apply(this, arguments);
                  };

                  document.addEventListener('click', function(e) {
                    var el = e.target && e.target.closest ? e.target.closest('button,a') : null;
                    if (!el) return;

                    var text = ((el.innerText || el.textContent || '') + '').toLowerCase().trim();

                    if (text.includes('condividi')) {
                      e.preventDefault();
                      e.stopPropagation();
                      nativeShare();
                      return;
                    }

                    if (text.includes('salva diretto')) {
                      e.preventDefault();
                      e.stopPropagation();
                      nativeDownload();
                      return;
                    }

                    if (text === '💾 salva' || text === 'salva' || text.includes('salva foto')) {
                      e.preventDefault();
                      e.stopPropagation();
                      nativeSave();
                      return;
                    }
                  }, true);
                })();
                """.trimIndent()

                // The file names come from the page's name query parameter: ?name=My photo.png
                // drops the extension, turns each run of other characters into an underscore,
                // trims edge underscores and gives My_photo_share.jpg. Without that parameter, the
                // fixed fallback base is used.
                view?.evaluateJavascript(jsHook, null)

                // The script hides .apk links and the listed download ids and classes right away,
                // again after 0.5, 1.5 and 3 s, and on every DOM change below body, so that
                // elements added later are hidden too. If body does not exist yet, only the timers
                // run.
                val hideDownloadJs = """
(function() {
    function hideDownload() {
        var elements = document.querySelectorAll(
            'a[href$=".apk"], #download-app, .download-app, .download-btn, .apk-download'
        );

        elements.forEach(function(el) {
            el.style.display = 'none';
            el.style.visibility = 'hidden';
            el.style.pointerEvents = 'none';
        });
    }

    hideDownload();
    setTimeout(hideDownload, 500);
    setTimeout(hideDownload, 1500);
    setTimeout(hideDownload, 3000);

    const observer = new MutationObserver(hideDownload);
    if (document.body) {
        observer.observe(document.body, { childList: true, subtree: true })
    }
})();
""".trimIndent()

                view?.evaluateJavascript(
                    hideDownloadJs,
                    null
                )
            }
        }

        // A restored bundle brings the page back from WebView state, so the splash is skipped and
        // the WebView is shown at once.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
            webView.alpha = 1f
            splashOverlay.visibility = View.GONE
        } else {
            // The v parameter is the current time in milliseconds, so each launch requests a
            // different URL.
            if (isInternetAvailable()) {
                webView.loadUrl(
                    "$siteUrl/?app=1&v=" +
                            System.currentTimeMillis()
                )
            } else {
                // With no connection, the splash and its 0% bar are hidden and the retry dialog
                // takes over.
                splashOverlay.visibility = View.GONE
                webView.alpha = 1f
                showNoInternetDialog()
            }
        }

        // The update check runs in every onCreate, including the ones that restore after a
        // recreation.
        checkForAppUpdate()

        // At the start of the history, the logout runs at once and the activity finishes. The
        // delayed logout that the resulting onPause posts is removed again by onDestroy, if that
        // runs before the delay ends.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (webView.canGoBack()) {
                        webView.goBack()
                    } else {
                        logoutSessionSilently()
                        finish()
                    }
                }
            }
        )
    }

    /**
     * Coming back from the chooser, share sheet or permission dialog also passes through here, so
     * the flag is reset and any queued logout is cancelled.
     */
    override fun onResume() {
        super.onResume()
        appScreenOpen = false
        appCloseHandler.removeCallbacks(appCloseLogoutRunnable)
    }

    override fun onPause() {
        super.onPause()

        // Se l'app viene chiusa, tolta da recenti o portata in background,
        // dopo il delay richiesto esegue logout.
        // Se riapri entro il delay, onResume cancella il logout.
        // Nessun logout se in primo piano c'è una schermata aperta dall'app (selettore file,
        // condivisione, permesso).
        appCloseHandler.removeCallbacks(appCloseLogoutRunnable)
        // appScreenOpen is set right after those screens are launched, before the pause they
        // cause, so returning to the app from them never triggers a logout.
        if (!appScreenOpen) {
            appCloseHandler.postDelayed(appCloseLogoutRunnable, appCloseDelayMs)
        }
    }

    /**
     * A logout still waiting when the activity is destroyed is dropped together with the activity.
     */
    override fun onDestroy() {
        appCloseHandler.removeCallbacks(appCloseLogoutRunnable)
        super.onDestroy()
    }

    /**
     * The work runs on a new thread because OkHttp's execute blocks. The WebView's session cookies
     * are copied by hand into a Cookie header, since a plain OkHttpClient has no cookie store of
     * its own. An empty-form POST goes to /logout and then to /cleanup-session, each with its
     * failure swallowed so the second still runs. Afterwards the local cookies, cache and history
     * are wiped.
     */
    private fun logoutSessionSilently() {
        Thread {
            try {
                val baseUrl = sessionServerUrl
                val cookieManager = CookieManager.getInstance()
                // getCookie returns null when no cookie exists for the server; an empty header is
                // then sent.
                val cookies = cookieManager.getCookie(baseUrl) ?: ""

                val client = OkHttpClient()

                val logoutRequest = Request.Builder()
                    .url("$baseUrl/logout")
                    .post(FormBody.Builder().build())
                    .addHeader("Cookie", cookies)
                    .build()

                try {
                    // Only the call matters: the response is closed at once to free the
                    // connection, and its status is not checked.
                    client.newCall(logoutRequest).execute().close()
                } catch (_: Exception) {
                }

                val cleanupRequest = Request.Builder()
                    .url("$baseUrl/cleanup-session")
                    .post(FormBody.Builder().build())
                    .addHeader("Cookie", cookies)
                    .build()

                try {
                    client.newCall(cleanupRequest).execute().close()
                } catch (_: Exception) {
                }

                // WebView methods must run on the UI thread, so the wipe is posted there after
                // both requests are done.
                runOnUiThread {
                    try {
                        cookieManager.removeAllCookies(null)
                        cookieManager.flush()
                        webView.clearCache(true)
                        webView.clearHistory()
                    } catch (_: Exception) {
                    }
                }
            } catch (_: Exception) {
            }
        }.start()
    }

    /**
     * The check is true only when there is an active network whose capabilities include INTERNET.
     * It does not check that the site can be reached, and any exception counts as offline.
     */
    private fun isInternetAvailable(): Boolean {
        return try {
            val connectivityManager =
                getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            val network = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(network)
                ?: return false

            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside, so it closes only through Riprova or
     * Esci. Riprova loads the site if a connection now exists. Otherwise the dialog is dismissed
     * and shown again 250 ms later, and this repeats until there is a connection or the user
     * exits.
     */
    private fun showNoInternetDialog() {
        if (isFinishing || isDestroyed) return

        AlertDialog.Builder(this)
            .setTitle("Nessuna connessione internet")
            .setMessage(
                "Per usare Photo Hub Pro è necessaria una connessione attiva.\n" +
                        "Riprova tra poco."
            )
            .setCancelable(false)
            .setPositiveButton("Riprova") { dialog, _ ->
                if (isInternetAvailable()) {
                    dialog.dismiss()

                    // The splash, bar and WebView return to their start state, so
                    // onProgressChanged fades them again for this load.
                    splashOverlay.alpha = 1f
                    splashOverlay.visibility = View.VISIBLE
                    progressBar.progress = 0
                    progressText.text = "0%"
                    webView.alpha = 0f

                    webView.loadUrl(
                        "$siteUrl/?app=1&v=" +
                                System.currentTimeMillis()
                    )
                } else {
                    dialog.dismiss()
                    Handler(Looper.getMainLooper()).postDelayed({
                        showNoInternetDialog()
                    }, 250)
                }
            }
            .setNegativeButton("Esci") { _, _ ->
                finish()
            }
            .show()
    }

    /**
     * Blank URLs are ignored and blob URLs go to the page-side reader. On Android 9 and lower, a
     * missing storage permission stores the arguments and requests the permission before
     * downloading. Only one download waits at a time: a second request before the answer
     * overwrites the stored fields.
     */
    private fun handleDownload(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?
    ) {
        if (url.isNullOrBlank()) return

        if (url.startsWith("blob:")) {
            handleBlobDownload(url)
            return
        }

        // VERSION_CODES.P is API 28; from API 29 on, DownloadManager writes to public Downloads
        // without this permission.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            val hasStorage = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED

            if (!hasStorage) {
                pendingDownloadUrl = url
                pendingDownloadContentDisposition = contentDisposition
                pendingDownloadMimeType = mimeType
                pendingDownloadUserAgent = userAgent

                storagePermissionLauncher.launch(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                // The flag keeps the pause caused by the permission dialog from scheduling a
                // logout.
                appScreenOpen = true
                return
            }
        }

        downloadFile(url, contentDisposition, mimeType, userAgent)
    }

    /**
     * A null stored URL makes this a no-op, as when the permission was requested only for a bridge
     * save. The fields are cleared after enqueueing, so a download starts at most once.
     */
    private fun startPendingDownload() {
        val url = pendingDownloadUrl ?: return

        downloadFile(
            url,
            pendingDownloadContentDisposition,
            pendingDownloadMimeType,
            pendingDownloadUserAgent
        )

        pendingDownloadUrl = null
        pendingDownloadContentDisposition = null
        pendingDownloadMimeType = null
        pendingDownloadUserAgent = null
    }


    /**
     * JSONObject.quote turns the URL into a quoted, escaped JS string. The page fetches the blob,
     * reads it with FileReader as a data URL and passes it to downloadBase64File. The file name
     * comes from the first a[download] element, else a fixed default. Any failure ends silently,
     * with no toast.
     */
    private fun handleBlobDownload(blobUrl: String) {
        // The URL is inserted as a quoted JS string literal
        val js = """
            (function() {
                try {
                    fetch(${JSONObject.quote(blobUrl)})
                        .then(function(response) { return response.blob(); })
                        .then(function(blob) {
                            var reader = new FileReader();
                            reader.onloadend = function() {
                                var name = "zenvalix_download.jpg";
                                try {
                                    var a = document.querySelector('a[download]');
                                    if (a && a.getAttribute('download')) {
                                        name = a.getAttribute('download');
                                    }
                                } catch (e) {}
                                if (window.AndroidShare && reader.result) {
                                    window.AndroidShare.downloadBase64File(reader.result, name);
                                }
                            };
                            reader.readAsDataURL(blob);
                        })
                        .catch(function() {});
                } catch (e) {}
            })();
        """.trimIndent()

        webView.evaluateJavascript(js, null)
    }

    /**
     * URLUtil.guessFileName picks the name from Content-Disposition or from the URL, using the
     * MIME type for the extension. Any exception while building or enqueueing the request shows
     * the failure toast. Success only means the download is queued; completion is shown by the
     * system notification.
     */
    private fun downloadFile(
        fileUrl: String,
        contentDisposition: String?,
        mimeType: String?,
        userAgent: String?
    ) {
        try {
            val fileName = URLUtil.guessFileName(
                fileUrl,
                contentDisposition,
                mimeType
            )

            val request = DownloadManager.Request(fileUrl.toUri()).apply {
                setTitle(fileName)
                setDescription("Download in corso...")
                setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                )
                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)
                // When the server gave no MIME type, the wildcard type is used.
                setMimeType(mimeType ?: "*/*")

                // DownloadManager sends its own request, so the WebView's cookies and user agent
                // are copied onto it to download with the page's session.
                val cookies = CookieManager.getInstance().getCookie(fileUrl)
                if (!cookies.isNullOrBlank()) {
                    addRequestHeader("Cookie", cookies)
                }

                if (!userAgent.isNullOrBlank()) {
                    addRequestHeader("User-Agent", userAgent)
                }

                setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    fileName
                )
            }

            val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(request)

            toast("Download avviato")
        } catch (_: Exception) {
            toast("Download fallito")
        }
    }

    /**
     * API 33 and later take the PackageInfoFlags overload, and older releases take the deprecated
     * int flags. A null versionName or any failure yields "0.0".
     */
    private fun getInstalledVersionName(): String {
        return try {
            val pInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, 0)
            }

            pInfo.versionName ?: "0.0"
        } catch (_: Exception) {
            "0.0"
        }
    }

    /**
     * The check runs on a background thread. It GETs /app-version and expects JSON with a version
     * and an optional apkUrl, which defaults to an APK path under siteUrl. Versions are compared
     * as trimmed strings for inequality: server "2.0" against installed "1.9" shows the dialog,
     * and identical strings show none. A missing body, a non-JSON reply or a network error ends
     * the check silently.
     */
    private fun checkForAppUpdate() {
        Thread {
            try {
                val client = OkHttpClient()
                val request = Request.Builder()
                    .url("$siteUrl/app-version")
                    .build()

                val response = client.newCall(request).execute()
                val body = response.body?.string() ?: return@Thread
                val json = JSONObject(body)

                val latestVersion = json.optString("version", "").trim()
                val apkUrl = json.optString(
                    "apkUrl",
                    "$siteUrl/zenvalix.apk"
                ).trim()

                val installedVersion = getInstalledVersionName()

                if (
                    latestVersion.isNotBlank() &&
                    latestVersion != installedVersion
                ) {
                    // The dialog must be built on the main thread, so it is posted there from the
                    // worker.
                    Handler(Looper.getMainLooper()).post {
                        showUpdateDialog(
                            currentVersion = installedVersion,
                            newVersion = latestVersion,
                            apkUrl = apkUrl
                        )
                    }
                }
            } catch (_: Exception) {
            }
        }.start()
    }

    /**
     * The guard stops a late update reply from opening a dialog on a finishing or destroyed
     * activity. Download passes the URL to downloadApk, and Dopo just closes the dialog.
     */
    private fun showUpdateDialog(
        currentVersion: String,
        newVersion: String,
        apkUrl: String
    ) {
        if (isFinishing || isDestroyed) return

        AlertDialog.Builder(this)
            .setTitle("Aggiornamento disponibile")
            .setMessage(
                "Versione attuale: $currentVersion\n" +
                        "Nuova versione: $newVersion"
            )
            .setCancelable(true)
            .setPositiveButton("Download") { _, _ ->
                downloadApk(apkUrl)
            }
            .setNegativeButton("Dopo", null)
            .show()
    }

    /**
     * The package is always written to Downloads under one fixed file name with the
     * package-archive MIME type. Nothing here installs it; the user opens it from the completion
     * notification.
     */
    private fun downloadApk(apkUrl: String) {
        try {
            val request = DownloadManager.Request(apkUrl.toUri()).apply {
                setTitle("Photo Hub Pro")
                setDescription("Download aggiornamento app in corso...")
                setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                )
                setMimeType("application/vnd.android.package-archive")
                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)
                setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    "zenvalix.apk"
                )
            }

            val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(request)

            toast("APK in download")
        } catch (_: Exception) {
            toast("Download APK fallito")
        }
    }

    /**
     * The launcher is registered as a property initializer, so registration happens before the
     * activity is started, as registerForActivityResult requires. A result that arrives with no
     * pending callback is ignored. After answering, the callback is cleared so it is never
     * answered twice.
     */
    private val fileChooserLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val callback = filePathCallback ?: return@registerForActivityResult

            val uris: Array<Uri>? =
                if (result.resultCode == Activity.RESULT_OK) {
                    val data = result.data
                    // Several picked files arrive in clipData, e.g. three files give an array of
                    // three URIs; a single pick may come only in data. Cancelling, or a result
                    // with neither, sends null, which tells WebView that nothing was chosen.
                    data?.clipData?.let { clip ->
                        Array(clip.itemCount) { index ->
                            clip.getItemAt(index).uri
                        }
                    } ?: data?.data?.let { arrayOf(it) }
                } else {
                    null
                }

            callback.onReceiveValue(uris)
            filePathCallback = null
        }

    /**
     * On grant, both the stored DownloadManager download and the stored bridge retry run, if
     * present. The retry passes through storagePermissionAsked again, which now returns false. On
     * denial only the download fields are cleared and a toast is shown; the pending save is
     * dropped in both cases.
     */
    private val storagePermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { granted ->
            if (granted) {
                startPendingDownload()
                pendingStorageSave?.invoke()
            } else {
                pendingDownloadUrl = null
                pendingDownloadContentDisposition = null
                pendingDownloadMimeType = null
                pendingDownloadUserAgent = null
                toast("Permesso download negato")
            }
            pendingStorageSave = null
        }

    override fun onSaveInstanceState(outState: Bundle) {
        // The WebView state goes into the same bundle that onCreate later passes to restoreState.
        webView.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    inner class AndroidShareBridge {

        /**
         * The image is written to a shared_images folder in the cache, overwriting any earlier
         * file with the same name. If no FileProvider with this authority covers that folder,
         * getUriForFile throws and the catch shows the error toast.
         */
        @JavascriptInterface
        fun shareImage(base64DataUrl: String?, fileName: String?) {
            if (base64DataUrl.isNullOrBlank()) return

            runOnUiThread {
                try {
                    val bytes = decodeBase64DataUrl(base64DataUrl)
                        ?: return@runOnUiThread

                    val mimeType = extractMimeType(base64DataUrl, "image/jpeg")
                    val safeFileName = ensureFileName(
                        fileName = fileName,
                        mimeType = mimeType,
                        fallbackBase = "zenvalix-share"
                    )

                    val dir = File(cacheDir, "shared_images")
                    if (!dir.exists()) {
                        dir.mkdirs()
                    }

                    val file = File(dir, safeFileName)
                    FileOutputStream(file).use { it.write(bytes) }

                    val uri = FileProvider.getUriForFile(
                        this@MainActivity,
                        "$packageName.fileprovider",
                        file
                    )

                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                        type = mimeType
                        putExtra(Intent.EXTRA_STREAM, uri)
                        // The read grant lets the app chosen in the share sheet open the content
                        // URI.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }

                    startActivity(
                        Intent.createChooser(shareIntent, "Condividi immagine")
                    )
                    // The flag keeps the pause caused by the share sheet from scheduling a logout.
                    appScreenOpen = true
                } catch (_: Exception) {
                    toast("Errore condivisione")
                }
            }
        }

        @JavascriptInterface
        fun shareText(title: String?, text: String?, url: String?) {
            runOnUiThread {
                try {
                    // Non-blank text and url are joined with a newline; if both are blank, the
                    // first non-null of url, text and title is used. With the alert script's call,
                    // where text is empty and the url is the page address, the body is just that
                    // URL and the subject is the page title.
                    val content = listOf(
                        text?.takeIf { it.isNotBlank() },
                        url?.takeIf { it.isNotBlank() }
                    ).filterNotNull()
                        .joinToString("\n")
                        .ifBlank { url ?: text ?: title ?: "" }

                    val plainIntent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, title ?: "")
                        putExtra(Intent.EXTRA_TEXT, content)
                    }

                    startActivity(
                        Intent.createChooser(plainIntent, "Condividi con")
                    )
                    appScreenOpen = true
                } catch (_: Exception) {
                    toast("Errore condivisione testo")
                }
            }
        }

        @JavascriptInterface
        fun downloadBase64File(base64DataUrl: String?, fileName: String?) {
            if (base64DataUrl.isNullOrBlank()) return

            runOnUiThread {
                try {
                    if (storagePermissionAsked { downloadBase64File(base64DataUrl, fileName) }) {
                        return@runOnUiThread
                    }

                    val bytes = decodeBase64DataUrl(base64DataUrl)
                    if (bytes == null) {
                        toast("Download fallito")
                        return@runOnUiThread
                    }

                    val mimeType = extractMimeType(base64DataUrl, "image/jpeg")
                    val safeFileName = ensureFileName(
                        fileName = fileName,
                        mimeType = mimeType,
                        fallbackBase = "zenvalix-download"
                    )

                    val saved = saveBytesToPublicStorage(
                        bytes = bytes,
                        displayName = safeFileName,
                        mimeType = mimeType,
                        useDownloads = true
                    )

                    if (saved != null) {
                        toast("Download completato")
                    } else {
                        toast("Download fallito")
                    }
                } catch (_: Exception) {
                    toast("Download fallito")
                }
            }
        }

        @JavascriptInterface
        fun saveImage(base64DataUrl: String?, fileName: String?) {
            if (base64DataUrl.isNullOrBlank()) return

            runOnUiThread {
                try {
                    if (storagePermissionAsked { saveImage(base64DataUrl, fileName) }) {
                        return@runOnUiThread
                    }

                    val bytes = decodeBase64DataUrl(base64DataUrl)
                    if (bytes == null) {
                        toast("Salvataggio fallito")
                        return@runOnUiThread
                    }

                    val mimeType = extractMimeType(base64DataUrl, "image/jpeg")
                    val safeFileName = ensureFileName(
                        fileName = fileName,
                        mimeType = mimeType,
                        fallbackBase = "zenvalix-saved"
                    )

                    val saved = saveBytesToPublicStorage(
                        bytes = bytes,
                        displayName = safeFileName,
                        mimeType = mimeType,
                        useDownloads = false
                    )

                    if (saved != null) {
                        toast("Immagine salvata")
                    } else {
                        toast("Salvataggio fallito")
                    }
                } catch (_: Exception) {
                    toast("Salvataggio fallito")
                }
            }
        }
    }

    // Up to Android 9 public storage needs WRITE_EXTERNAL_STORAGE: if it isn't granted,
    // asks for it and runs [save] again once it is.
    private fun storagePermissionAsked(save: () -> Unit): Boolean {
        // False means the caller may write now: Android 10 and later write through MediaStore
        // without this permission, and older releases write once it is granted. True means the
        // permission was requested and the caller must stop.
        if (
            Build.VERSION.SDK_INT > Build.VERSION_CODES.P ||
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }

        // Only one pending save is kept; a second request before the answer replaces the first.
        pendingStorageSave = save
        storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        appScreenOpen = true
        return true
    }

    /**
     * The payload is everything after the first "base64,". Input without that marker gives an
     * empty payload and so null, and invalid Base64 throws and also gives null.
     */
    private fun decodeBase64DataUrl(base64DataUrl: String): ByteArray? {
        return try {
            val base64 = base64DataUrl.substringAfter("base64,", "")
            if (base64.isBlank()) null else Base64.decode(base64, Base64.DEFAULT)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * For data:image/png;base64,<payload>, the text after "data:" is cut at the first ";" to give
     * image/png. Without the prefix, the result is blank and the fallback is used.
     */
    private fun extractMimeType(dataUrl: String, fallback: String): String {
        return try {
            dataUrl.substringAfter("data:", "")
                .substringBefore(";")
                .ifBlank { fallback }
        } catch (_: Exception) {
            fallback
        }
    }

    /**
     * The extension comes from the MIME type, with .jpg when it is unknown. Runs of characters
     * other than letters, digits, underscore, '-' and '.' become one underscore, which also turns
     * '/' into '_'. "my photo!.png" gives "my_photo_.png", which is kept because it has a dot.
     * "shot" with image/png gives "shot.png", and a null name gives the fallback base plus the
     * extension.
     */
    private fun ensureFileName(
        fileName: String?,
        mimeType: String?,
        fallbackBase: String
    ): String {
        val ext = MimeTypeMap.getSingleton()
            .getExtensionFromMimeType(mimeType)
            ?.let { ".$it" }
            ?: ".jpg"

        val base = if (fileName.isNullOrBlank()) {
            fallbackBase
        } else {
            fileName.replace(Regex("""[^\w\-.]+"""), "_")
        }

        return if (base.contains(".")) base else "$base$ext"
    }

    /**
     * On Android 10 and later, a MediaStore row is inserted with IS_PENDING set to 1 so other apps
     * don't see it until the bytes are written, and the flag is then cleared. Older releases write
     * straight into an app subfolder of the public directory, overwriting a same-named file, and
     * ask the media scanner to index it. Null means failure: the insert or stream was unavailable,
     * or an exception occurred.
     */
    private fun saveBytesToPublicStorage(
        bytes: ByteArray,
        displayName: String,
        mimeType: String,
        useDownloads: Boolean
    ): Uri? {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val resolver = contentResolver

                val collection = if (useDownloads) {
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI
                } else {
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                }

                val relativePath = if (useDownloads) {
                    Environment.DIRECTORY_DOWNLOADS + "/ZenvaLix"
                } else {
                    Environment.DIRECTORY_PICTURES + "/ZenvaLix"
                }

                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                    put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }

                // A null row from insert means nothing was created, so null is returned as
                // failure.
                val uri = resolver.insert(collection, values) ?: return null

                // openOutputStream can return null, which also gives null as failure.
                resolver.openOutputStream(uri)?.use { out ->
                    out.write(bytes)
                    out.flush()
                } ?: return null

                // The values are cleared so the update changes only IS_PENDING and leaves the
                // name, type and path as inserted.
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                resolver.update(uri, values, null, null)

                uri
            } else {
                val baseDir = if (useDownloads) {
                    File(
                        Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS
                        ),
                        "ZenvaLix"
                    )
                } else {
                    File(
                        Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES
                        ),
                        "ZenvaLix"
                    )
                }

                if (!baseDir.exists()) {
                    baseDir.mkdirs()
                }

                val outFile = File(baseDir, displayName)
                FileOutputStream(outFile).use { it.write(bytes) }

                // The scan runs asynchronously with no callback; the file Uri is returned without
                // waiting for it.
                MediaScannerConnection.scanFile(
                    this,
                    arrayOf(outFile.absolutePath),
                    arrayOf(mimeType),
                    null
                )

                Uri.fromFile(outFile)
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * runOnUiThread runs the toast at once on the main thread and posts it from any other, so the
     * background threads and bridge callbacks can all call this.
     */
    private fun toast(message: String) {
        runOnUiThread {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The result is truncated, not rounded: 170 at density 2.625 gives 446.25, stored as 446.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }
}
