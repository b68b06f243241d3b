package app.search

import android.content.Intent
import android.view.View
import com.example.tvmon.data.model.Content
import com.example.tvmon.ui.detail.DetailsActivity
import com.example.tvmon.ui.search.SearchActivity

/** Opens the details screen for a result. */
class ResultClickListener(private val activity: SearchActivity) {
    fun onResultClicked(item: Content) {
        activity.startActivity(Intent(activity, DetailsActivity::class.java).putExtra("extra_content", item))
    }
}

class ContentClickListener(private val item: Content, private val onClick: ResultClickListener) : View.OnClickListener {
    override fun onClick(v: View?) = onClick.onResultClicked(item)
}

/** Scales up the result that has the D-pad focus. */
class FocusChangeListener : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        val scale = if (hasFocus) 1.05f else 1f
        v.scaleX = scale
        v.scaleY = scale
    }
}
