package app.playback

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import com.example.tvmon.ui.playback.PlaybackActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import support.AppTest

@RunWith(RobolectricTestRunner::class)
class PlaybackTest : AppTest() {
    private val episode = "https://tvmon.site/drama/102/3"

    private fun open(url: String? = episode): PlaybackActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), PlaybackActivity::class.java).putExtra("extra_title", "사랑의 온도차 3화")
        if (url != null) intent.putExtra("extra_url", url)
        return Robolectric.buildActivity(PlaybackActivity::class.java, intent).setup().get()
    }

    private fun press(activity: PlaybackActivity, keyCode: Int): String? {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        return shadowOf(activity.webView).lastEvaluatedJavascript
    }

    @Test
    fun anEpisodeLoadsWithItsTitleAndSettings() {
        val activity = open()
        val web = shadowOf(activity.webView)
        assertEquals(episode, web.lastLoadedUrl)
        assertEquals("사랑의 온도차 3화 - Tvmon", activity.title)
        assertTrue(activity.webView.settings.javaScriptEnabled)
        assertTrue(activity.webView.settings.domStorageEnabled)
        assertTrue(web.getJavascriptInterface("Android") is AndroidBridge)
    }

    /** What a key that reaches the WebView runs: Robolectric's WebView takes no focus, so it is handed the key. */
    private fun webKey(activity: PlaybackActivity, keyCode: Int): String? {
        val info = View::class.java.getDeclaredField("mListenerInfo").apply { isAccessible = true }.get(activity.webView)
        val keys = info.javaClass.getDeclaredField("mOnKeyListener").apply { isAccessible = true }.get(info) as View.OnKeyListener
        val handled = keys.onKey(activity.webView, keyCode, KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        return if (handled) shadowOf(activity.webView).lastEvaluatedJavascript else null
    }

    @Test
    fun theRemotesKeysDriveTheVideo() {
        val activity = open()
        assertTrue(press(activity, KeyEvent.KEYCODE_DPAD_CENTER)!!.contains("video.pause()"))
        assertTrue(webKey(activity, KeyEvent.KEYCODE_DPAD_LEFT)!!.contains("video.currentTime + -10.0"))
        assertTrue(webKey(activity, KeyEvent.KEYCODE_DPAD_RIGHT)!!.contains("video.currentTime + 10.0"))
        assertTrue(webKey(activity, KeyEvent.KEYCODE_DPAD_UP)!!.contains("video.volume + 0.1"))
        assertTrue(webKey(activity, KeyEvent.KEYCODE_DPAD_DOWN)!!.contains("video.volume + -0.1"))
        assertEquals(null, webKey(activity, KeyEvent.KEYCODE_MEDIA_PLAY))
    }

    @Test
    fun backGoesBackInTheWebViewThenFinishes() {
        val activity = open()
        // Robolectric's WebView keeps a history only of what a test puts in it
        shadowOf(activity.webView).pushEntryToHistory(episode)
        shadowOf(activity.webView).pushEntryToHistory("https://tvmon.site/drama/102/4")
        press(activity, KeyEvent.KEYCODE_BACK)
        assertFalse(activity.isFinishing)
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        press(activity, KeyEvent.KEYCODE_BACK)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theLoadingOverlayShowsWhileLoadingAndHidesAfter() {
        val activity = open()
        val client = shadowOf(activity.webView).webViewClient
        client.onPageStarted(activity.webView, episode, null)
        assertEquals(View.VISIBLE, activity.loadingOverlay.visibility)
        client.onPageFinished(activity.webView, episode)
        waitUntil { true }
        assertEquals(View.GONE, activity.loadingOverlay.visibility)
    }

    @Test
    fun withoutAUrlNothingLoads() {
        val activity = open(null)
        assertNotNull(activity.findViewById(com.example.tvmon.R.id.webview))
        assertFalse(activity.isFinishing)
        // The remote's keys still reach the screen: Select does nothing, Back closes it
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        assertFalse(activity.isFinishing)
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(activity.isFinishing)
    }
}
