/*
 * Shows a leanback details page for the Content passed in the fragment arguments. setupDetails
 * builds the row list with the overview row at index 0, and loadDetailInfo then fetches the detail
 * on Dispatchers.IO through TvmonScraper. On success, the overview item is replaced and episode
 * and cast ListRows are inserted or swapped, each found by its header text. rowsAdapter and the
 * fragment's adapter are the same list, and contentDetail is only set after a successful fetch.
 * ItemClickListener routes play, refresh and episode clicks to PlaybackActivity or
 * refreshDetailInfo. setupDetails must run before any fetch, since the fetch callbacks read row 0.
 */
package app.detail

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.leanback.app.DetailsSupportFragment
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter
import androidx.leanback.widget.Action
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.example.tvmon.R
import com.example.tvmon.data.model.CastMember
import com.example.tvmon.data.model.Content
import com.example.tvmon.data.model.ContentDetail
import com.example.tvmon.data.model.Episode
import com.example.tvmon.ui.playback.PlaybackActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import presenter.EpisodePresenter
import app.scraper.TvmonScraper

class DetailsFragment : DetailsSupportFragment() {

    companion object {
        const val ZERO_INDEX = 0
    }

    /**
     * Parsed in onCreate; its url and category key every fetch, and its title and thumbnail are
     * the fallbacks when the loaded detail lacks them.
     */
    lateinit var content: Content

    /**
     * Lateinit, so it is only usable after setupDetails has run.
     */
    lateinit var rowsAdapter: ArrayObjectAdapter
    val detailRepository by lazy { TvmonScraper() }
    val castRepository by lazy { RemoteCastRepository() }

    /**
     * Stays null until a fetch returns success; onResume and the play action's title choice both
     * read it.
     */
    var contentDetail: ContentDetail? = null
    var pendingRefresh = false
    var contentCategory: String? = null
    var episodesRowIndex: Int = -1  // Track the Episodes row index

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.w("TVMON_DETAIL", "=== DetailsFragment onCreate ===")

        // A missing bundle throws IllegalStateException, and a missing content entry fails at the
        // !! below.
        val bundle = arguments ?: throw IllegalStateException("Fragment $this does not have any arguments.")
        // API 33 added the typed getParcelable overload; older releases use the deprecated untyped
        // call.
        content = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            bundle.getParcelable("content", Content::class.java)!!
        } else {
            @Suppress("DEPRECATION")
            bundle.getParcelable<Content>("content")!!
        }

        Log.w("TVMON_DETAIL", "Content: ${content.title}, url=${content.url}")
        // This order matters because loadDetailInfo's callbacks read rowsAdapter and expect the
        // overview row at index 0.
        setupDetails()
        loadDetailInfo()
        onItemViewClickedListener = ItemClickListener()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // contentDetail is only non-null after a successful load, so a page whose first fetch
        // never succeeded is not refreshed here.
        if (pendingRefresh && contentDetail != null) {
            refreshDetailInfo()
        }
    }

    private fun setupDetails() {
        Log.w("TVMON_DETAIL", "setupDetails: Setting up details UI")
        val presenterSelector = ClassPresenterSelector()

        val overviewPresenter = FullWidthDetailsOverviewRowPresenter(OverviewDescriptionPresenter())
        overviewPresenter.actionsBackgroundColor = ContextCompat.getColor(requireContext(), R.color.accent)
        overviewPresenter.backgroundColor = ContextCompat.getColor(requireContext(), R.color.detail_background)
        presenterSelector.addClassPresenter(DetailsOverviewRow::class.java, overviewPresenter)
        
        // ListRowPresenter renders the episode and cast rows
        presenterSelector.addClassPresenter(ListRow::class.java, ListRowPresenter())

        // The local name shadows the property; storing it in this.rowsAdapter makes findRowIndex
        // and the populate methods mutate the same instance that becomes adapter below.
        val rowsAdapter = ArrayObjectAdapter(presenterSelector)
        this.rowsAdapter = rowsAdapter

        val overviewRowModel = DetailsOverviewRow(content)

        // This placeholder stays when the thumbnail is blank, and until Glide delivers the image.
        overviewRowModel.imageDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.default_background)

        if (!content.thumbnail.isNullOrBlank()) {
            Glide.with(requireContext())
                .load(content.thumbnail)
                .centerCrop()
                .dontAnimate()
                .into(object : SimpleTarget<Drawable>() {
                    override fun onResourceReady(drawable: Drawable, transition: Transition<in Drawable>?) {
                        // Setting imageDrawable on the row notifies its presenter, so the poster
                        // swaps in without rebuilding the row.
                        overviewRowModel.imageDrawable = drawable
                    }
                })
        }

        val actionAdapter = ArrayObjectAdapter()
        // ItemClickListener switches on these ids: 1 starts playback and 3 reruns the fetch.
        actionAdapter.add(Action(1, getString(R.string.play)))
        actionAdapter.add(Action(2, getString(R.string.bookmark)))
        actionAdapter.add(Action(3, "새로고침"))  // Add refresh action
        
        // Explicitly set the adapter on the row model
        overviewRowModel.actionsAdapter = actionAdapter

        rowsAdapter.add(overviewRowModel)

        adapter = rowsAdapter

        // Episodes row will be added by populateEpisodesRow() which is called from loadDetailInfo()
        episodesRowIndex = 1
        Log.w("TVMON_DETAIL", "setupDetails: Done, rowsAdapter size=${rowsAdapter.size()}, episodesRowIndex=$episodesRowIndex")
    }

    private fun loadDetailInfo() {
        Log.w("TVMON_DETAIL", "loadDetailInfo: Fetching detail for ${content.url}")
        // Only loadDetail runs on Dispatchers.IO; the rest of the coroutine resumes on the main
        // thread, so runOnUiThread runs each block immediately, and does nothing if the fragment
        // has no activity.
        lifecycleScope.launch {
            try {
                val detail = withContext(Dispatchers.IO) {
                    detailRepository.loadDetail(content.url, content.category)
                }
                Log.w("TVMON_DETAIL", "loadDetailInfo: success=${detail.success}, episodes=${detail.episodes.size}")
                // A result with success false leaves the placeholder page and a null
                // contentDetail.
                if (detail.success) {
                    contentDetail = detail

                    // Set overview info on main thread (UI must be accessed there)
                    activity?.runOnUiThread {
                        // The title and poster fall back to the original content, while the
                        // synopsis and date are taken as loaded; the new item makes
                        // OverviewDescriptionPresenter rebind.
                        Log.d("TVMON_DETAIL", "Setting overview row with title: ${detail.title}, synopsis: ${detail.synopsis}")
                        (rowsAdapter.get(0) as? DetailsOverviewRow)?.let { row ->
                            row.item = content.copy(
                                title = detail.title ?: content.title,
                                synopsis = detail.synopsis,
                                date = detail.date,
                                thumbnail = detail.poster ?: content.thumbnail
                            )
                        }
                    }

                    // Populate episodes row asynchronously (non-blocking)
                    if (detail.episodes.isNotEmpty()) {
                        // Episodes are handled before the cast, so a first load produces the row
                        // order overview, episodes, cast.
                        val episodes = detail.episodes
                        activity?.runOnUiThread {
                            populateEpisodesRow(episodes)
                        }
                    }

                    // Add cast row if available
                    if (detail.cast.isNotEmpty()) {
                        val castMembers = detail.cast
                        activity?.runOnUiThread {
                            addCastRow(castMembers)
                        }
                    }
                }
            } catch (e: Exception) {
                // Network and parse failures are only logged; the page keeps whatever it already
                // showed.
                Log.e("TVMON_DETAIL", "loadDetailInfo: ERROR - ${e.javaClass.simpleName}: ${e.message}", e)
            }
        }
    }

    /**
     * Add cast row to detail page
     */
    fun addCastRow(castMembers: List<CastMember>) {
        // An empty list returns before any removal, so an existing cast row is kept.
        if (castMembers.isEmpty()) return
        
        // Matching on the header text keeps at most one cast row: the old one is removed and the
        // new one is appended at the end.
        val existingCastIndex = findRowIndex("출연진")
        if (existingCastIndex >= 0) {
            rowsAdapter.removeItems(existingCastIndex, 1)
        }
        
        val castPresenter = CastPresenter()
        val castAdapter = ArrayObjectAdapter(castPresenter)
        
        castMembers.forEach { member ->
            castAdapter.add(member)
        }
        
        val header = HeaderItem("출연진")
        val castRow = ListRow(header, castAdapter)
        
        // With rows [overview, episodes, cast], the old cast row at index 2 is removed and the new
        // one is appended back at index 2, so the order is preserved.
        activity?.runOnUiThread { rowsAdapter.add(castRow) }
    }
    
    /**
     * Returns the index of the list row with the given header title, or -1
     */
    fun findRowIndex(title: String): Int {
        // Scans in row order; the overview row never matches because it is not a ListRow, and the
        // first matching header wins.
        for (i in 0 until rowsAdapter.size()) {
            val row = rowsAdapter.get(i)
            if (row is ListRow && row.headerItem.name == title) {
                return i
            }
        }
        
        return -1
    }
    
    /**
     * Same fetch as loadDetailInfo, but it keeps the original title from content.
     */
    fun refreshDetailInfo() {
        Log.w("TVMON_DETAIL", "refreshDetailInfo: Refreshing detail for ${content.url}")
        lifecycleScope.launch {
            try {
                val detail = withContext(Dispatchers.IO) {
                    detailRepository.loadDetail(content.url, content.category)
                }
                Log.w("TVMON_DETAIL", "refreshDetailInfo: success=${detail.success}, episodes=${detail.episodes.size}")
                if (detail.success) {
                    contentDetail = detail

                    // Update UI with fresh data using runOnUiThread
                    activity?.runOnUiThread {
                        // adapter is the instance stored in rowsAdapter, so index 0 is still the
                        // overview row.
                        val row = adapter.get(0) as? DetailsOverviewRow
                        row?.item = content.copy(
                            title = content.title,  // Keep original title
                            synopsis = detail.synopsis,
                            date = detail.date,
                            thumbnail = detail.poster ?: content.thumbnail
                        )
                    }

                    // Update episode list: remove existing episode row and add fresh data
                    if (detail.episodes.isNotEmpty()) {
                        val episodes = detail.episodes
                        activity?.runOnUiThread {
                            populateEpisodesRow(episodes)
                        }
                    }

                    // Update cast: remove existing cast row and add fresh data
                    if (detail.cast.isNotEmpty()) {
                        val castMembers = detail.cast
                        activity?.runOnUiThread {
                            addCastRow(castMembers)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("TVMON_DETAIL", "refreshDetailInfo: ERROR - ${e.javaClass.simpleName}: ${e.message}", e)
            }
        }
    }

    /**
     * Populate episode row
     * Removes any existing episode row with the same name first
     */
    fun populateEpisodesRow(episodes: List<Episode>) {
        // The R.string.episodes text doubles as the row's identity for findRowIndex, so the lookup
        // and the new header must use the same string.
        val episodesLabel = getString(R.string.episodes)
        val existingEpisodesIndex = findRowIndex(episodesLabel)
        if (existingEpisodesIndex >= 0) {
            rowsAdapter.removeItems(existingEpisodesIndex, 1)
        }

        val episodesPresenter = EpisodePresenter(contentCategory)
        val episodesAdapter = ArrayObjectAdapter(episodesPresenter)

        // Callers only pass non-empty lists; an empty one would still add a headed row with no
        // items.
        for ((i, ep) in episodes.withIndex()) {
            Log.d("TVMON_DETAIL", " Episode $i: number=${ep.number}, title=${ep.title}, date=${ep.date}")
            episodesAdapter.add(ep)
        }

        val episodesHeader = HeaderItem(getString(R.string.episodes))
        val episodesRow = ListRow(episodesHeader, episodesAdapter)
        
        // If we removed an existing row, add at that position; otherwise add at end
        activity?.runOnUiThread {
            if (existingEpisodesIndex >= 0) {
                // Example: for rows [overview, episodes, cast] the index is 1, removal leaves
                // [overview, cast], and inserting at 1 restores the order. On a first load the row
                // is appended right after the overview.
                rowsAdapter.add(existingEpisodesIndex, episodesRow)
            } else {
                rowsAdapter.add(episodesRow)
            }
        }
    }

    /**
     * Open video playback activity with the given URL
     */
    fun openPlayback(videoUrl: String, title: String) {
        Log.w("TVMON_DETAIL", "openPlayback: url=$videoUrl, title=$title")
        // requireContext throws if the fragment is detached, for example when a play coroutine
        // finishes after the page was left.
        val intent = Intent(requireContext(), PlaybackActivity::class.java).apply {
            putExtra("extra_url", videoUrl)
            putExtra("extra_title", title)
        }
        startActivity(intent)
    }

    /**
     * One listener serves every row; the item type and the action id decide what a click does.
     */
    inner class ItemClickListener : OnItemViewClickedListener {
        override fun onItemClicked(
            itemViewHolder: Presenter.ViewHolder?,
            item: Any?,
            rowViewHolder: RowPresenter.ViewHolder?,
            row: Row?,
        ) {
            Log.w("TVMON_DETAIL", "onItemClicked: item=$item")
            if (item is Action) {
                if (item.id == 1L) {
                    // Play action - fetch and open playback for selected content
                    lifecycleScope.launch {
                        try {
                            val episodes = detailRepository.getEpisodes(content.url)
                            // Plays the first listed episode, or passes content.url when the list
                            // is empty; the title prefers the loaded detail's title.
                            val videoUrl = episodes.firstOrNull()?.url ?: content.url

                            // Open playback activity
                            openPlayback(videoUrl, contentDetail?.title ?: content.title)
                        } catch (e: Exception) {
                            // Any failure while listing episodes is logged and no playback starts.
                            Log.e("DetailsFragment", "Error playing content", e)
                        }
                    }
                } else if (item.id == 3L) {
                    // Refresh action
                    refreshDetailInfo()
                }
            } else if (item is Episode) {
                // The coroutine only logs; the episode's own url and title go straight to
                // openPlayback.
                lifecycleScope.launch {
                    Log.d("TVMON_DETAIL", "onItemClicked: Episode ${item.number} - ${item.title}")
                }
                // Episode clicked - open playback for that episode
                openPlayback(item.url, item.title)
            } else if (item is CastMember) {
                // Cast member clicked - no action
            }
        }
    }

    inner class OverviewDescriptionPresenter : AbstractDetailsDescriptionPresenter() {
        override fun onBindDescription(viewHolder: ViewHolder, item: Any) {
            // The overview row only ever holds a Content here; any other item type would throw
            // ClassCastException.
            val card = item as Content
            viewHolder.title.text = card.title
            viewHolder.subtitle.text = card.date
            viewHolder.body.text = card.synopsis
        }
    }

    /**
     * Cast member presenter for displaying actor photos
     */
    inner class CastPresenter : Presenter() {
        override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
            val view = ImageCardView(parent.context).apply {
                // Focusable cards let D-pad navigation land on each cast member.
                isFocusable = true
                isFocusableInTouchMode = true
                setBackgroundColor(parent.context.getColor(R.color.default_background))
            }

            return Presenter.ViewHolder(view)
        }

        override fun onBindViewHolder(
            viewHolder: Presenter.ViewHolder,
            item: Any,
        ) {
            val actor = item as CastMember
            val cardView = viewHolder.view as ImageCardView
            val res = cardView.context.resources

            with(cardView) {
                titleText = actor.name
                // A blank character becomes an empty string, so a recycled card doesn't keep the
                // previous actor's role.
                contentText = if (!actor.character.isNullOrBlank()) {
                    actor.character
                } else {
                    ""
                }
                setMainImageDimensions(
                    res.getDimensionPixelSize(R.dimen.cast_card_width),
                    res.getDimensionPixelSize(R.dimen.cast_card_height)
                )
            }

            // Cancelling the card's pending request and setting the default drawable when no photo
            // exists keeps a recycled card from showing the previous actor's image.
            if (!actor.profilePath.isNullOrBlank()) {
                Glide.with(cardView.context)
                    .load(actor.profilePath)
                    .centerCrop()
                    .dontAnimate()
                    .into(cardView.mainImageView)
            } else {
                Glide.with(cardView.context).clear(cardView.mainImageView)
                cardView.mainImageView.setImageResource(R.drawable.default_background)
            }
        }

        override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {
            // Dropping the badge and main images on unbind stops the card holding the old
            // drawables while it waits for reuse.
            val cardView = viewHolder.view as ImageCardView
            cardView.setBadgeImage(null)
            cardView.setMainImage(null)
        }
    }
}
