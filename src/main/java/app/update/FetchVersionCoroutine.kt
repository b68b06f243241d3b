/*
 * Fetches a JSON release descriptor with `HttpURLConnection` on the IO dispatcher and maps it to
 * `UpdateInfo`. It returns null on any status other than 200 or on any exception, including
 * missing required keys. `versionName` and `versionCode` are required, while `apkUrl`,
 * `updateMessage` and `forceUpdate` fall back to defaults.
 */
package app.update

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 최신 버전 정보를 공개 릴리즈 URL에서 가져오기
 */
suspend fun fetchLatestVersion(): UpdateInfo? {
    return withContext(Dispatchers.IO) {
        try {
            android.util.Log.d("UpdateChecker", "Fetching version.json from: https://downloads.example/releases/download/version/version.json")

            val url = URL("https://downloads.example/releases/download/version/version.json")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            // Both timeouts are in milliseconds, so connecting and each read wait up to 15
            // seconds; a timeout throws and ends in the catch, which returns null.
            connection.connectTimeout = 15000
            connection.readTimeout = 15000

            val responseCode = connection.responseCode
            android.util.Log.d("UpdateChecker", "Response Code: $responseCode")

            if (responseCode == HttpURLConnection.HTTP_OK) {
                // `use` closes the reader after the whole body has been read into one string.
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                connection.disconnect()
                android.util.Log.d("UpdateChecker", "Response: $response")

                // `getString` and `getInt` throw `JSONException` when a key is missing, and the
                // catch below turns that into null.
                val json = JSONObject(response)

                val versionName = json.getString("versionName")
                // apkUrl이 없으면 versionName 기반 자동 생성
                val defaultApkUrl = "https://downloads.example/releases/download/v$versionName/app-release.apk"

                val updateInfo = UpdateInfo(
                    versionCode = json.getInt("versionCode"),
                    versionName = versionName,
                    apkUrl = if (json.has("apkUrl") && !json.isNull("apkUrl")) json.getString("apkUrl") else defaultApkUrl,
                    updateMessage = json.optString("updateMessage", "새로운 버전이 있습니다."),
                    forceUpdate = json.optBoolean("forceUpdate", false)
                )

                android.util.Log.d("UpdateChecker", "Version: ${updateInfo.versionName}, apkUrl: ${updateInfo.apkUrl}")
                updateInfo
            } else {
                android.util.Log.e("UpdateChecker", "HTTP Error: $responseCode")
                connection.disconnect()
                null
            }
        } catch (e: Exception) {
            android.util.Log.e("UpdateChecker", "Failed to fetch version: ${e.message}", e)
            null
        }
    }
}
