package presenter

import android.view.ViewGroup
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import com.example.tvmon.R
import com.example.tvmon.data.model.Episode

/** An episode card: its title and number. */
class EpisodePresenter(private val contentCategory: String?) : Presenter() {
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val card = ImageCardView(parent.context).apply {
            isFocusable = true
            isFocusableInTouchMode = true
            setMainImageDimensions(CardPresenter.CARD_WIDTH, CardPresenter.CARD_HEIGHT)
            mainImageView.setImageResource(R.drawable.default_background)
        }
        return ViewHolder(card)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        val episode = item as Episode
        val card = viewHolder.view as ImageCardView
        card.titleText = episode.title
        card.contentText = "${episode.number}화"
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {}
}
