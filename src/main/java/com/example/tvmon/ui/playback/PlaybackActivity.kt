/*
 * A full-screen WebView player that loads the URL passed in the launching intent and turns
 * remote-control keys into page actions by injecting JavaScript. dispatchKeyEvent sends center and
 * enter presses to a synthetic tap plus a play/pause script, and sends back presses to page
 * history or finish. seekBy and adjustVolume act on the page's first video element, and seeking
 * falls back to posting messages to every iframe. The lifecycle overrides forward to the WebView
 * and check isInitialized, because onCreate can return before webView is assigned.
 */
package com.example.tvmon.ui.playback

import app.common.DelayedAction
import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import app.playback.AndroidBridge
import app.playback.ChromeClient
import app.playback.JsResultCallback
import app.playback.WebClient
import app.playback.WebKeyListener
import app.tasks.BaseActivity
import com.example.tvmon.R

class PlaybackActivity : BaseActivity() {

    lateinit var webView: WebView
    lateinit var loadingOverlay: View
    val mainHandler = Handler(Looper.getMainLooper())

    val autoHideTask = DelayedAction(9, this)

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // IMMERSIVE_STICKY hides the status and navigation bars; a swipe shows them only for a
        // moment before they hide again.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

        setContentView(R.layout.activity_playback)

        // When the URL extra is missing, the method returns here, so webView and loadingOverlay
        // stay unassigned; every later use of webView checks isInitialized for this reason.
        val url = intent.getStringExtra("extra_url") ?: return
        val title = intent.getStringExtra("extra_title") ?: ""

        loadingOverlay = findViewById(R.id.loading_overlay)
        webView = findViewById(R.id.webview)

        // A title of only whitespace counts as blank. For example, "Show" gives "Show - Tvmon" and
        // "  " gives "Tvmon".
        if (!title.isBlank()) {
            setTitle("$title - Tvmon")
        } else {
            setTitle("Tvmon")
        }

        // Key handling on the WebView
        webView.setOnKeyListener(WebKeyListener(this))
        // The WebView takes focus so D-pad key events reach it and its key listener.
        webView.requestFocus()

        // Configure WebView settings
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            // Media can start playing without a tap first.
            mediaPlaybackRequiresUserGesture = false
            loadsImagesAutomatically = true
            mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

            // Desktop Chrome user agent
            userAgentString = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"

            // The page is laid out at the width its viewport declares, then zoomed out to fit the
            // screen.
            useWideViewPort = true
            loadWithOverviewMode = true

            cacheMode = android.webkit.WebSettings.LOAD_DEFAULT

            // Keep file URLs from reaching other origins and files
            allowUniversalAccessFromFileURLs = false
            allowFileAccessFromFileURLs = false

            blockNetworkImage = false
        }

        // Expose a JavaScript interface named "Android"
        webView.addJavascriptInterface(AndroidBridge(this), "Android")

        // Enable cookies, including third-party ones
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookie acceptance is set per WebView, which is why the instance is passed.
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        // Chrome and page clients
        webView.webChromeClient = ChromeClient()
        webView.webViewClient = WebClient(this)

        webView.setLayerType(View.LAYER_TYPE_NONE, null)

        // The load comes last so the settings, clients and the "Android" interface are already in
        // place when the first page runs.
        webView.loadUrl(url)
    }

    // ==== Video Control Methods ====

    fun simulateTap() {
        // The tap lands at the center of the WebView.
        val centerX = webView.width / 2f
        val centerY = webView.height / 2f

        // Both events share one down time, and the up event is stamped 100 ms later, so the page
        // sees a 100 ms press.
        val uptime = SystemClock.uptimeMillis()
        val down = MotionEvent.obtain(
            uptime, uptime,
            MotionEvent.ACTION_DOWN, centerX, centerY, 0
        )
        val up = MotionEvent.obtain(
            uptime, uptime + 100,
            MotionEvent.ACTION_UP, centerX, centerY, 0
        )
        webView.dispatchTouchEvent(down)
        webView.dispatchTouchEvent(up)
        // The events go back to the pool after dispatch and must not be used again.
        down.recycle()
        up.recycle()
    }

    fun seekBy(ms: Int) {
        // Milliseconds become fractional seconds that are placed in the script text. For example,
        // -10000 gives -10.0; at currentTime 5 that seeks to max(0, -5) = 0.
        val seconds = ms / 1000.0
        // `duration > 0` is false while the duration is NaN or zero, so an unloaded video falls
        // through to messaging the iframes. Embedded players react only if they listen for this
        // message shape.
        val js = """
            (function() {
                var video = document.querySelector('video');
                if (video && video.duration > 0) {
                    video.currentTime = Math.max(0, Math.min(video.duration, video.currentTime + $seconds));
                    return 'seeked';
                }
                var iframes = document.querySelectorAll('iframe');
                for (var i = 0; i < iframes.length; i++) {
                    try {
                        iframes[i].contentWindow.postMessage({ type: 'seek', offset: $seconds }, '*');
                    } catch(e) {}
                }
                return 'sent';
            })();
        """.trimIndent()
        // The script's return value is ignored.
        webView.evaluateJavascript(js, null)
    }

    fun adjustVolume(delta: Float) {
        // Volume is clamped to [0, 1]. For example, 0.95 + 0.1 gives 1. When there is no video the
        // script returns -1, and that value is also discarded.
        val js = """
            (function() {
                var video = document.querySelector('video');
                if (video) {
                    video.volume = Math.max(0, Math.min(1, video.volume + $delta));
                    return video.volume;
                }
                return -1;
            })();
        """.trimIndent()
        webView.evaluateJavascript(js, null)
    }

    // ==== Keys and lifecycle ====

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // Null events, and any event before webView exists, go straight to the default handling.
        if (event != null && ::webView.isInitialized) {
            val keyCode = event.keyCode
            val action = event.action

            // Only ACTION_DOWN is handled here; the matching ACTION_UP is not consumed and passes
            // to super.
            if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                && action == KeyEvent.ACTION_DOWN
            ) {
                // The synthetic center tap is sent first, and then the toggle script runs.
                simulateTap()
                // Toggle playback of the page video, or ask embedded players to toggle
                val js = """
                    (function() {
                        var video = document.querySelector('video');
                        if (video && video.duration > 0) {
                            if (video.paused) { video.play(); return 'played'; }
                            else { video.pause(); return 'paused'; }
                        }
                        var iframes = document.querySelectorAll('iframe');
                        for (var i = 0; i < iframes.length; i++) {
                            try {
                                iframes[i].contentWindow.postMessage({ type: 'toggle', action: 'playpause' }, '*');
                                iframes[i].contentWindow.postMessage('toggle', '*');
                            } catch(e) {}
                        }
                        var focused = document.activeElement;
                        if (focused && focused !== document.body) {
                            try { focused.click(); } catch(e) {}
                        }
                        return 'sent';
                    })();
                """.trimIndent()
                // The script's return string, such as 'played', 'paused' or 'sent', goes to
                // JsResultCallback.
                webView.evaluateJavascript(js, JsResultCallback())
                return true
            }

            // Back is consumed on key down. It steps back in page history while there is history
            // and finishes the activity otherwise.
            if (keyCode == KeyEvent.KEYCODE_BACK && action == KeyEvent.ACTION_DOWN) {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    finish()
                }
                return true
            }
        }

        return super.dispatchKeyEvent(event)
    }

    /**
     * This runs only when a back press reaches the default handling, such as before webView is
     * set.
     */
    override fun onBackPressed() {
        if (::webView.isInitialized && webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        if (::webView.isInitialized) {
            webView.onResume()
        }
    }

    override fun onPause() {
        super.onPause()
        if (::webView.isInitialized) {
            webView.onPause()
        }
    }

    override fun onDestroy() {
        // Callbacks still queued on mainHandler are dropped so none of them run against a
        // destroyed WebView.
        mainHandler.removeCallbacksAndMessages(null)
        if (::webView.isInitialized) {
            // Teardown order: stop loading, clear history, replace the page client with a plain
            // WebViewClient, and drop the chrome client so no callbacks reach this activity. Only
            // then is the WebView destroyed, before super.onDestroy.
            webView.stopLoading()
            webView.clearHistory()
            webView.webViewClient = WebViewClient()
            webView.webChromeClient = null
            webView.destroy()
        }
        super.onDestroy()
    }
}
