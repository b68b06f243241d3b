/*
 * Runs an update check: fetches the latest version info on the IO dispatcher, asks UpdateUtils
 * whether it applies to this install, and then opens the update dialog or shows a toast. Null info
 * and an exception each end in their own toast.
 */
package app.settings

import android.widget.Toast
import app.update.fetchLatestVersion
import app.update.UpdateUtils
import com.example.tvmon.ui.settings.SettingsActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 업데이트 확인 업무 단위 - 업데이트 정보를 조회하고 적용 가능 여부 검사
 */
suspend fun UpdateCheckTask(activity: SettingsActivity) {
    try {
        val info = withContext(Dispatchers.IO) { fetchLatestVersion() }
        if (info != null) {
            if (UpdateUtils.isUpdateAvailable(activity, info)) {
                SettingsActivity.showUpdateDialog(activity, info)
            } else {
                Toast.makeText(activity, "최신 버전입니다 (v${info.versionName})", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(activity, "업데이트 정보를 가져올 수 없습니다", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Toast.makeText(activity, "업데이트 확인 실패: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
