/*
 * Shows search results as RecyclerView rows of thumbnail, title and category. updateResults
 * replaces the whole backing list and redraws every row. onBindViewHolder reads that list by
 * position, so the list should change only through updateResults. Each bind attaches a new focus
 * listener and a click listener built from the row's Content and the onClick callback.
 */
package app.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.tvmon.R
import com.example.tvmon.data.model.Content

class SearchResultsAdapter(
    private val onClick: ResultClickListener
) : RecyclerView.Adapter<SearchResultsAdapter.ResultViewHolder>() {

    private val items = mutableListOf<Content>()

    fun updateResults(newResults: List<Content>) {
        items.clear()
        items.addAll(newResults)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_search_result, parent, false)
        return ResultViewHolder(view)
    }

    override fun onBindViewHolder(holder: ResultViewHolder, position: Int) {
        val item = items[position]
        holder.title.text = item.title
        holder.category.text = item.category
        
        // A blank thumbnail URL shows the bundled default background instead of starting a Glide
        // load.
        if (item.thumbnail.isNotBlank()) {
            Glide.with(holder.itemView.context).load(item.thumbnail).fitCenter().dontAnimate().centerCrop().into(holder.thumbnail)
        } else {
            holder.thumbnail.setImageResource(R.drawable.default_background)
        }

        // Listeners are replaced on every bind, so a recycled holder does not keep the previous
        // item's click target.
        val focusListener = FocusChangeListener()
        holder.itemRoot.onFocusChangeListener = focusListener

        val clickListener = ContentClickListener(item, onClick)
        holder.itemView.setOnClickListener(clickListener)
    }

    override fun getItemCount() = items.size

    /**
     * Looks up the row's views once when the holder is created, so binds do not search the view
     * tree again.
     */
    class ResultViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val thumbnail: ImageView = view.findViewById(R.id.thumbnail)
        val title: TextView = view.findViewById(R.id.title)
        val category: TextView = view.findViewById(R.id.category)
        val itemRoot: ViewGroup = view.findViewById(R.id.item_root)
    }
}
