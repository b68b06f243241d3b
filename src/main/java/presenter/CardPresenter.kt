package presenter

import android.view.ViewGroup
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import com.bumptech.glide.Glide
import com.example.tvmon.R
import com.example.tvmon.data.model.Content
import com.example.tvmon.ui.main.MainFragment

/** A card of the browse rows: a Content with its thumbnail, or the settings item. */
class CardPresenter : Presenter() {
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val card = ImageCardView(parent.context).apply {
            isFocusable = true
            isFocusableInTouchMode = true
            setMainImageDimensions(CARD_WIDTH, CARD_HEIGHT)
        }
        return ViewHolder(card)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        val card = viewHolder.view as ImageCardView
        when (item) {
            is Content -> {
                card.titleText = item.title
                if (item.thumbnail.isNotBlank()) {
                    Glide.with(card.context).load(item.thumbnail).centerCrop().into(card.mainImageView)
                } else {
                    card.mainImageView.setImageResource(R.drawable.default_background)
                }
            }
            is MainFragment.SettingsItem -> {
                card.titleText = item.title
                card.mainImageView.setImageResource(R.drawable.default_background)
            }
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        (viewHolder.view as ImageCardView).mainImage = null
    }

    companion object {
        const val CARD_WIDTH = 313
        const val CARD_HEIGHT = 176
    }
}
