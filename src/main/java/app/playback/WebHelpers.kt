package app.playback

import android.graphics.Bitmap
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.example.tvmon.ui.playback.PlaybackActivity

/** D-pad left/right seek by 10 s, up/down change the volume; other keys go to the WebView. */
class WebKeyListener(private val activity: PlaybackActivity) : View.OnKeyListener {
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return false
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> activity.seekBy(-10000)
            KeyEvent.KEYCODE_DPAD_RIGHT -> activity.seekBy(10000)
            KeyEvent.KEYCODE_DPAD_UP -> activity.adjustVolume(0.1f)
            KeyEvent.KEYCODE_DPAD_DOWN -> activity.adjustVolume(-0.1f)
            else -> return false
        }
        return true
    }
}

/** Shows the loading overlay while a page loads and hides it once the page has finished. */
class WebClient(private val activity: PlaybackActivity) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        activity.loadingOverlay.visibility = View.VISIBLE
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        activity.mainHandler.post(activity.autoHideTask)
    }
}

class ChromeClient : WebChromeClient()

/** Logs what the play/pause script returned. */
class JsResultCallback : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        Log.d("PlaybackActivity", "play/pause: $value")
    }
}

/** Exposed to page scripts as "Android". */
class AndroidBridge(private val activity: PlaybackActivity)
