package app.tasks

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.leanback.widget.m0_2
import androidx.leanback.widget.o_2
import com.example.tvmon.data.model.Content
import com.example.tvmon.data.model.ContentDetail
import com.example.tvmon.ui.main.MainActivity
import app.detail.DetailsFragment
import detail.OverviewRowTarget

/**
 * The meaning of target and argument depends on kind. A kind paired with the wrong types throws
 * ClassCastException at the cast.
 */
class TaskRunnable(private val target: Any, private val kind: Int, private val argument: Any) : Runnable {

    /**
     * Binds kind 4 with the parameters swapped: executor becomes target and command becomes
     * argument.
     */
    constructor(command: Runnable, executor: s2.w) : this(executor, 4, command)

    override fun run() {
        when (kind) {
            5 -> {
                val fragment = target as DetailsFragment
                val contentDetail = argument as ContentDetail
                // Only the first adapter item is updated. If it is not an o_2, nothing is changed
                // or notified.
                val row = fragment.rowsAdapter.c.get(0) as? o_2
                if (row != null) {
                    val contentForCard = Content(
                        id = fragment.content.id,
                        title = contentDetail.title.ifBlank { fragment.content.title },
                        url = fragment.content.url,
                        thumbnail = contentDetail.poster.ifBlank { contentDetail.thumbnail }.ifBlank { fragment.content.thumbnail },
                        category = fragment.content.category
                    )
                    // Swap the row item and notify its listeners, dropping cleared references
                    if (contentForCard !== row.b) {
                        row.b = contentForCard
                        val listeners = row.d
                        if (listeners != null) {
                            var index = 0
                            while (index < listeners.size) {
                                val listener = listeners[index].get()
                                // A cleared reference is removed without advancing index, because
                                // removeAt shifts the next listener into the same position.
                                if (listener == null) {
                                    listeners.removeAt(index)
                                    continue
                                }
                                listener.c(row)
                                index++
                            }
                        }
                    }
                    // The image request runs only when the detail carries a poster or a thumbnail,
                    // and a poster is preferred.
                    if (contentDetail.poster.isNotBlank() || contentDetail.thumbnail.isNotBlank()) {
                        val thumb = contentDetail.poster.ifBlank { contentDetail.thumbnail }
                        val glide = com.bumptech.glide.c_2.d(fragment.Q())
                        val request = glide.p(thumb).c().i()
                        request.H(OverviewRowTarget(row), request)
                    }

                    fragment.rowsAdapter.a.b(0, 1)
                }
            }
            6 -> {
                val fragment = target as DetailsFragment
                val row = argument as m0_2
                fragment.rowsAdapter.e(row)
            }
            0 -> {
                val executor = target as TaskExecutors.SerialExecutor
                val command = argument as Runnable
                try {
                    command.run()
                } finally {
                    executor.scheduleNext()
                }
            }
            4 -> {
                val command = argument as Runnable
                val executor = target as s2.w
                try {
                    command.run()
                } finally {
                    // a() runs even when command throws.
                    executor.a()
                }
            }
            3 -> {
                val statement = target as s2.l_2
                val query = argument as String
                // Always throws
                throw NullPointerException()
            }
            2 -> {
                val database = target as s2.k_2
                val tables = argument as Array<String>
                tables.copyOf()
                // Always throws
                throw NullPointerException()
            }
            else -> {
                // Focus the EditText and show the keyboard
                val editText = target as EditText
                val activity = argument as MainActivity
                // Focus is requested first, since showSoftInput acts on the focused view. Flag 1
                // is SHOW_IMPLICIT.
                editText.requestFocus()
                val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.showSoftInput(editText, 1)
            }
        }
    }
}
