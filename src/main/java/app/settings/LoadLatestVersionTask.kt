/*
 * Fetches the latest release info on the IO dispatcher, stores it on the activity and shows it in
 * tvLatestVersion, marked as updatable when its versionCode is above the installed one. A null
 * result or any exception shows the check-failed text.
 */
package app.settings

import app.update.fetchLatestVersion
import com.example.tvmon.R
import com.example.tvmon.ui.settings.SettingsActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 최신 버전 로딩 업무 단위 - 설정 페이지 진입 시 현재 버전과 최신 버전 조회
 */
suspend fun LoadLatestVersionTask(activity: SettingsActivity) {
    try {
        val info = withContext(Dispatchers.IO) { fetchLatestVersion() }
        // Stored before the null check, so a failed fetch clears any earlier value.
        activity.latestVersion = info
        if (info != null) {
            val pInfo = try { 
                activity.packageManager.getPackageInfo(activity.packageName, 0) 
            } catch (e: android.content.pm.PackageManager.NameNotFoundException) { 
                null 
            }
            // If the package info cannot be read, the installed version counts as 1, so a remote
            // versionCode of 2 is still shown as updatable.
            val current = pInfo?.versionCode ?: 1
            
            if (info.versionCode > current) {
                activity.tvLatestVersion.text = "최신 버전: v${info.versionName} (업데이트 가능)"
                activity.tvLatestVersion.setTextColor(activity.getColor(R.color.accent))
            } else {
                activity.tvLatestVersion.text = "최신 버전: v${info.versionName} (최신)"
                activity.tvLatestVersion.setTextColor(activity.getColor(R.color.netflix_light_gray))
            }
        } else {
            activity.tvLatestVersion.text = "최신 버전: 확인 실패"
        }
    } catch (e: Exception) { 
        activity.tvLatestVersion.text = "최신 버전: 확인 실패"
    }
}
