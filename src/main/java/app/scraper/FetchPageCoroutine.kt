/*
 * Downloads a page's HTML with OkHttp on the IO dispatcher, sending browser-like User-Agent,
 * Accept, Accept-Language and Referer headers. It returns the body text, or null on failure, so
 * callers handle every failure the same way.
 */
package app.scraper

import app.update.HttpClientHolder.client
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

suspend fun fetchHtml(url: String): String? = withContext(Dispatchers.IO) {
    try {
        val request = Request.Builder()
            .url(url)
            .header(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
            )
            .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
            .header("Accept-Language", "ko-KR,ko;q=0.9,en-US;q=0.8,en;q=0.7")
            .header("Referer", "https://tvmon.site")
            .build()

        // use closes the response on every path; a status outside 200..299 gives null without
        // reading the body.
        client.newCall(request).execute().use { response ->
            if (response.code in 200..299) {
                response.body?.string()
            } else null
        }
    } catch (e: Exception) {
        // Any exception is printed and turned into null rather than propagated to the caller.
        e.printStackTrace()
        null
    }
}
