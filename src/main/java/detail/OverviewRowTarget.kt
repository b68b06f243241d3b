package detail

import android.graphics.drawable.Drawable
import androidx.leanback.widget.DetailsOverviewRow
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/** Puts the loaded image into the overview row. */
class OverviewRowTarget(private val row: DetailsOverviewRow) : CustomTarget<Drawable>() {
    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        row.imageDrawable = resource
    }

    override fun onLoadCleared(placeholder: Drawable?) {}
}
