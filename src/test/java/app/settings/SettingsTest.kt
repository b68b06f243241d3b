/*
 * Tests SettingsActivity's version display, cache clearing and update flow against a version.json
 * file under releases/version in the standIn folder. The file's bytes are saved before each test
 * and written back after it, so serve can overwrite or delete the file freely within a test. open
 * waits until the latest-version text is filled. The update tests click the check button and then
 * poll the main looper for the newest AlertDialog or toast.
 */
package app.settings

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.example.tvmon.R
import com.example.tvmon.ui.settings.SettingsActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import support.AppTest

@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTest() {
    private val versionFile get() = File(standIn, "releases/version/version.json")
    private lateinit var served: ByteArray

    @Before
    fun keepVersion() {
        // Runs before the test body, so restoreVersion writes back the bytes as they were before
        // any serve call.
        served = versionFile.readBytes()
    }

    @After
    fun restoreVersion() = versionFile.writeBytes(served)

    /** What the stand-in's version.json says from now on; null: it has none. */
    private fun serve(json: String?) = if (json == null) versionFile.delete() else versionFile.writeText(json).let { true }

    private fun open(): SettingsActivity {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Waiting for any text covers every outcome the first test checks: update available,
        // already current, and check failed.
        waitUntil { activity.tvLatestVersion.text.isNotEmpty() }
        return activity
    }

    private fun waitForToast(text: String) = waitUntil { ShadowToast.getTextOfLatestToast() == text }

    private fun checkForUpdate(activity: SettingsActivity) = activity.findViewById<View>(R.id.btn_check_update).performClick()

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    @Test
    fun openingShowsTheLatestVersion() {
        // The file as kept offers v1.1, shown as an available update; versionCode 1 is shown as
        // current, and with no file the check-failed text appears.
        assertEquals("최신 버전: v1.1 (업데이트 가능)", open().tvLatestVersion.text.toString())
        serve("""{"versionCode": 1, "versionName": "1.0"}""")
        assertEquals("최신 버전: v1.0 (최신)", open().tvLatestVersion.text.toString())
        serve(null)
        assertEquals("최신 버전: 확인 실패", open().tvLatestVersion.text.toString())
    }

    @Test
    fun clearCacheEmptiesTheCategoryCache() = runBlocking {
        val activity = open()
        val repo = activity.lazyRepo.value
        repo.fetchCategoryWithCache("drama", 1)
        // The second read of the same page is answered from the cache the first read filled.
        assertTrue(repo.fetchCategoryWithCache("drama", 1).fromCache)
        activity.findViewById<View>(R.id.btn_clear_cache).performClick()
        waitForToast("캐시가 삭제되었습니다")
        // After the clear button and its toast, the same page is fetched again instead of being
        // read from the cache.
        assertFalse(repo.fetchCategoryWithCache("drama", 1).fromCache)
    }

    @Test
    fun checkForUpdateOffersANewerVersionOrTellsWhy() {
        val activity = open()
        checkForUpdate(activity)
        // getLatestDialog stays null until the check has shown something, hence the safe call
        // inside the wait.
        waitUntil { latestDialog()?.isShowing == true }
        // For an update that is not forced, the negative button stays visible so the user can
        // decline.
        assertEquals(View.VISIBLE, latestDialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        latestDialog()!!.dismiss()
        // A forced update offers no way out
        serve("""{"versionCode": 3, "versionName": "2.0", "forceUpdate": true}""")
        checkForUpdate(activity)
        waitUntil { latestDialog()?.isShowing == true }
        assertEquals(View.GONE, latestDialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        serve("""{"versionCode": 1, "versionName": "1.0"}""")
        checkForUpdate(activity)
        waitForToast("최신 버전입니다 (v1.0)")
        serve(null)
        checkForUpdate(activity)
        waitForToast("업데이트 정보를 가져올 수 없습니다")
    }

    @Test
    fun updateDownloadsTheApkAndHandsItToTheInstaller() {
        val activity = open()
        checkForUpdate(activity)
        waitUntil { latestDialog()?.isShowing == true }
        latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The activity finishes once the APK has been handed off, so waiting on isFinishing waits
        // for the download to end.
        waitUntil { activity.isFinishing }
        assertEquals("stand-in APK for v1.1\n", File(activity.filesDir, "tvmon_update.apk").readText())
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer gets a content URI under the app's fileprovider authority and the updates
        // path, not a file path.
        assertEquals("content://com.example.tvmon.fileprovider/updates/tvmon_update.apk", install.data.toString())
        // An APK the server doesn't have
        serve("""{"versionCode": 2, "versionName": "1.1", "apkUrl": "https://downloads.example/releases/download/v1.1/none.apk"}""")
        val other = open()
        checkForUpdate(other)
        // Robolectric still lists the first activity's dialog among the shown ones, so the wait
        // also requires a dialog other than that first one.
        waitUntil { latestDialog()?.isShowing == true && latestDialog() !== ShadowDialog.getShownDialogs().first() }
        latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitForToast("다운로드 실패")
        // A failed download shows its toast and leaves the activity open.
        assertFalse(other.isFinishing)
    }
}
