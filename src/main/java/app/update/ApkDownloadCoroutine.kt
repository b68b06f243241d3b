/*
 * Downloads an APK over HTTP into a fixed file in the app's private files directory and returns
 * that file. It returns null on a non-success status, a missing body or any exception. The
 * blocking network and file work runs on the IO dispatcher. The output stream and response are
 * closed in `finally` on every path, including the early returns.
 */
package app.update

import android.content.Context
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.Response

/**
 * 직접 APK 다운로드
 */
suspend fun downloadApkDirect(context: Context, downloadUrl: String): java.io.File? {
    // `execute()` blocks the calling thread until the response arrives, which is why the whole
    // body runs inside `withContext(Dispatchers.IO)`.
    return withContext(Dispatchers.IO) {
        var outputStream: FileOutputStream? = null
        var response: Response? = null

        try {
            android.util.Log.i("ApkDownloader", "Starting download from: $downloadUrl")

            val apkFile = java.io.File(context.filesDir, "tvmon_update.apk")
            android.util.Log.i("ApkDownloader", "APK file path: ${apkFile.absolutePath}")

            // 기존 파일 삭제
            if (apkFile.exists()) {
                android.util.Log.i("ApkDownloader", "Deleting existing APK file")
                // An earlier download is removed first, so the new bytes are written to a fresh
                // file rather than mixed with old content.
                apkFile.delete()
            }

            // 디렉토리 확인 및 생성
            apkFile.parentFile?.mkdirs()

            val request = Request.Builder()
                .url(downloadUrl)
                .header("User-Agent", "Mozilla/5.0 (Linux; Android TV) AppleWebKit/537.36")
                .build()

            android.util.Log.i("ApkDownloader", "Executing request...")
            // The call runs synchronously on the client held by `HttpClientHolder`, and the
            // response is kept in a variable so `finally` can close it.
            response = HttpClientHolder.client.newCall(request).execute()

            android.util.Log.i("ApkDownloader", "Response received: ${response.code} ${response.message}")

            if (!response.isSuccessful) {
                android.util.Log.e("ApkDownloader", "Download failed: ${response.code} ${response.message}")
                // `return@withContext` leaves the try block, so `finally` still closes the
                // response before null is returned.
                return@withContext null
            }

            val responseBody = response.body ?: return@withContext null
            // `contentLength` is -1 when the server sends no length, and then the progress logging
            // below is skipped.
            val totalBytes = responseBody.contentLength()

            android.util.Log.i("ApkDownloader", "Starting file download...")
            outputStream = FileOutputStream(apkFile)
            val inputStream = responseBody.source().inputStream()

            val buffer = ByteArray(8192)
            var downloadedBytes = 0L
            var bytesRead: Int

            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                outputStream.write(buffer, 0, bytesRead)
                downloadedBytes += bytesRead

                if (totalBytes > 0) {
                    val progress = (downloadedBytes * 100 / totalBytes).toInt()
                    // Logs only at exact multiples of ten percent, so a value can repeat over
                    // several reads (10% three times, say) or be skipped when one chunk jumps past
                    // it.
                    if (progress % 10 == 0) {
                        android.util.Log.d("ApkDownloader", "Download progress: $progress%")
                    }
                }
            }

            outputStream.flush()
            android.util.Log.i("ApkDownloader", "APK download completed: ${apkFile.absolutePath}, size: ${apkFile.length()}")
            apkFile
        } catch (e: Exception) {
            android.util.Log.e("ApkDownloader", "Download failed: ${e.message}", e)
            null
        } finally {
            // Closing the response also releases its body stream and the underlying connection.
            outputStream?.close()
            response?.close()
        }
    }
}
