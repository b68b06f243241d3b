/*
 * Downloads the update APK on the IO dispatcher, then, back on the caller's dispatcher, hands it
 * to UpdateInstaller and closes the settings screen. A null file or any exception only shows a
 * toast.
 */
package app.settings

import android.widget.Toast
import app.update.downloadApkDirect
import app.update.UpdateInfo
import app.update.UpdateInstaller
import com.example.tvmon.ui.settings.SettingsActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 업데이트 다운로드 업무 단위 - 파일 다운로드 및 설치 도우미 호출
 */
suspend fun DownloadUpdateTask(activity: SettingsActivity, updateInfo: UpdateInfo) {
    try {
        val apkFile = withContext(Dispatchers.IO) {
            downloadApkDirect(activity, updateInfo.apkUrl)
        }
        
        // A null result from downloadApkDirect means the download failed.
        if (apkFile != null) {
            UpdateInstaller.install(activity, apkFile)
            activity.finish()
        } else {
            Toast.makeText(activity, "다운로드 실패", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Toast.makeText(activity, "다운로드 오류: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
