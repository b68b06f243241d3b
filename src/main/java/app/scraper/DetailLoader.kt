/*
 * Builds a ContentDetail for one title page on tvmon.site by turning the given path into an
 * absolute URL, dropping any trailing episode segment, fetching the HTML and parsing it with
 * Jsoup. Title, poster, year, country, synopsis and cast are each read through a chain of
 * selectors with fallbacks. Episodes come from the `#other_list` items, and each one yields an
 * Episode and a VideoLink that share the same episode URL. Episodes are sorted by number, highest
 * first, links are reordered to match, and playUrl is the first episode's URL. If the first fetch
 * returns null, a success=false record with empty fields comes back instead.
 */
package app.scraper

import com.example.tvmon.data.model.CastMember
import com.example.tvmon.data.model.ContentDetail
import com.example.tvmon.data.model.Episode
import com.example.tvmon.data.model.VideoLink
import org.jsoup.Jsoup

class DetailLoader(
    private val url: String,
    private val category: String?
) {
    suspend operator fun invoke(): ContentDetail {
        val detailUrl = if (url.startsWith("http")) url else {
            if (category != null) "https://tvmon.site/$category/$url" else "https://tvmon.site/movie/$url"
        }

        // Cuts an episode URL back to the title URL, so ".../drama/123/45" becomes
        // ".../drama/123". A URL without a listed category followed by two numeric segments is
        // kept as it is.
        val cleanUrl = Regex("(/(drama|movie|ent|world|animation|kor_movie|sisa|ott_ent|ani_movie|old_ent|old_drama)/\\d+)/\\d+").find(detailUrl)?.let {
            "https://tvmon.site${it.groupValues[1]}"
        } ?: detailUrl

        val html = fetchHtml(cleanUrl) ?: return ContentDetail(
            success = false, url = cleanUrl, title = "", poster = "", thumbnail = "",
            synopsis = "", country = "", date = "", cast = emptyList(), episodes = emptyList(), links = emptyList(), playUrl = ""
        )

        val doc = Jsoup.parse(html)

        // With a comma selector, selectFirst returns the earliest matching element in the
        // document. The page-title suffixes are then removed from its text.
        var title = doc.selectFirst("#bo_v_title, h1, h2.title, .content-title, title")?.text()?.replace("다시보기", "")?.replace(" - 티비몬", "")?.replace(" - tvmon", "")?.trim() ?: ""

        if (title.isBlank()) {
            val ogTitle = doc.selectFirst("meta[property=og:title]")?.attr("content") ?: ""
            if (ogTitle.isNotBlank()) {
                // The og:title fallback keeps only the text before the first " - ".
                title = ogTitle.split(" - ").first().trim()
            }
        }

        var poster = ""
        val posterEl = doc.selectFirst("#bo_v_poster img")
        if (posterEl != null) {
            val src = posterEl.attr("src")
            // An image whose src is this placeholder path is treated as having no poster.
            if (src.isNotBlank() && src != "/img/no3.png") {
                poster = normalizeUrl(src)
            }
        }
        if (poster.isBlank()) {
            val ogImg = doc.selectFirst("meta[property=og:image]")?.attr("content") ?: ""
            // An og:image equal to the bare site root is not used as a poster.
            if (ogImg.isNotBlank() && ogImg != "https://tvmon.site/") poster = ogImg
        }

        var year = ""
        var country = ""

        val infoBoxes = doc.select("#bo_v_movinfo dl.bo_v_info, dl.bo_v_info")
        for (info in infoBoxes) {
            for (dd in info.select("dd")) {
                val text = dd.text().trim()
                // Each dd is read as "key: value", and limit = 2 keeps any later colons inside the
                // value. For example "개봉: 2021-05-03" sets year to "2021". A later matching dd
                // overwrites an earlier one.
                if (text.contains(":")) {
                    val parts = text.split(":", limit = 2)
                    val key = parts[0].trim()
                    val value = parts.getOrNull(1)?.trim() ?: ""

                    when {
                        key.contains("국가") -> country = value
                        key.contains("언어") -> {}
                        key.contains("개봉") || key.contains("방영") || key.contains("년도") -> {
                            val yearMatch = Regex("(\\d{4})").find(value)
                            if (yearMatch != null) year = yearMatch.groupValues[1]
                        }
                    }
                }
            }
        }

        // When no info box gives a country, it defaults to this value.
        if (country.isBlank()) country = "대한민국"

        var plot = doc.selectFirst("meta[name=description], meta[property=og:description]")?.attr("content")?.trim() ?: ""
        val synopsisEl = doc.selectFirst("#bo_v_atc, .bo_v_atc, #bo_v_content")
        if (synopsisEl != null) {
            val synopsis = synopsisEl.text().trim()
            // The page body replaces the meta description only when its text is longer.
            if (synopsis.isNotBlank() && synopsis.length > plot.length) plot = synopsis
        }

        val cast = mutableListOf<CastMember>()
        val contentHtml = fetchHtml(cleanUrl)
        if (contentHtml != null) {
            val contentDoc = Jsoup.parse(contentHtml)
            for (link in contentDoc.select(".cast-list a, .bo_v_info a[href*='/actor/'], .cast-item a, .cast a, #bo_v_info a")) {
                val href = link.attr("href")
                val name = link.text().trim()
                // Names of a single character are dropped, and a repeated name is added only once,
                // with the image taken from its first anchor.
                if (name.isNotBlank() && name.length > 1) {
                    val img = normalizeUrl(link.selectFirst("img")?.attr("src") ?: "")
                    if (cast.none { it.name == name }) {
                        cast.add(CastMember(name, "", img))
                    }
                }
            }

            // Fallback used when no cast links were found: the patterns are tried in order on the
            // info block's text. The capture is split on commas, spaces, middle dots and bars, and
            // at most 10 names are kept. The loop stops at the first pattern that adds anyone.
            if (cast.isEmpty()) {
                val info = contentDoc.selectFirst(".bo_v_info, .info-area, #bo_v_info")?.text() ?: ""
                for (pattern in listOf(
                    "출연[^:]*[:\\s]*(.+?)(?:\\n|$)",
                    "출연[^:]*[:\\s]*(.+?)(?:\\n|$)",
                    "배우[^:]*[:\\s]*(.+?)(?:\\n|$)",
                    "Cast[^:]*[:\\s]*(.+?)(?:\\n|$)"
                )) {
                    val match = Regex(pattern, RegexOption.IGNORE_CASE).find(info)
                    if (match != null) {
                        val names = match.groupValues[1].trim().split(",", " ", "·", "│")
                            .map { it.trim() }
                            .filter { it.isNotBlank() && it.length > 1 }
                            .take(10)
                        for (n in names) {
                            if (cast.none { it.name == n }) cast.add(CastMember(n, ""))
                        }
                        if (cast.isNotEmpty()) break
                    }
                }
            }
        }

        val episodes = mutableListOf<Episode>()
        val links = mutableListOf<VideoLink>()
        val seenEpisodeIdxs = mutableSetOf<String>()

        val categorySlug = cleanUrl.removePrefix("https://tvmon.site/").substringBefore("/")
        val contentIdFromUrl = cleanUrl.substringAfterLast("/").substringBefore("?")

        for (epBtn in doc.select("#other_list li.searchText[data-ep-idx]")) {
            val dataEpIdx = epBtn.attr("data-ep-idx")
            // Blank indices and indices already seen are skipped, so each episode URL appears at
            // most once.
            if (dataEpIdx.isBlank() || dataEpIdx in seenEpisodeIdxs) continue

            seenEpisodeIdxs.add(dataEpIdx)

            val episodeUrl = "https://tvmon.site/${categorySlug}/${contentIdFromUrl}/${dataEpIdx}"

            val className = epBtn.className()
            // The episode label is whatever class text remains after removing "searchText"; for
            // class "searchText 5화" this gives label "5화" and number "5". Items whose label has no
            // digit are dropped.
            val epName = className.replace("searchText", "").trim()
            val epNum = Regex("\\d+").find(epName)?.value ?: ""
            if (epNum.isNotBlank()) {
                val displayName = if (epName.isNotBlank()) epName else "${epNum}화"
                episodes.add(Episode(epNum, displayName, episodeUrl, "webview", ""))
                links.add(VideoLink("play_page", episodeUrl, "${epNum}화"))
            }
        }

        // Highest episode number first
        if (episodes.size > 1) {
            // p1 is compared against p0, which sorts in descending order. A number with no digits
            // counts as 0.
            episodes.sortWith(Comparator { p0, p1 ->
                val a = Regex("\\d+").find(p1.number)?.value?.toIntOrNull() ?: 0
                val b = Regex("\\d+").find(p0.number)?.value?.toIntOrNull() ?: 0
                a.compareTo(b)
            })
        }

        // Because episode URLs are unique, this maps each link back to its episode, so sortedLinks
        // follows the sorted episode order.
        val linkMap = links.associateBy { it.url }
        val sortedLinks = episodes.mapNotNull { linkMap[it.url] }
        val firstEpisodeUrl = episodes.firstOrNull()?.url ?: ""

        return ContentDetail(
            success = true, url = cleanUrl, title = title, poster = if (poster.isBlank()) "" else poster, thumbnail = poster,
            synopsis = plot, country = country, date = year, cast = cast,
            episodes = episodes, links = sortedLinks, playUrl = firstEpisodeUrl
        )
    }
}
