package app.common

import android.view.View
import android.widget.Toast
import com.example.tvmon.ui.playback.PlaybackActivity
import com.example.tvmon.ui.search.SearchActivity

/**
 * The kind decides what target is: 9 hides a PlaybackActivity's loading overlay, 10 tells the
 * user on a SearchActivity that the search failed.
 */
class DelayedAction(private val kind: Int, private val target: Any) : Runnable {
    override fun run() {
        when (kind) {
            9 -> (target as PlaybackActivity).loadingOverlay.visibility = View.GONE
            10 -> Toast.makeText(target as SearchActivity, "검색에 실패했습니다", Toast.LENGTH_SHORT).show()
        }
    }
}
