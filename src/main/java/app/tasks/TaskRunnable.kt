/*
 * Runs one of several small tasks chosen by the integer kind given at construction, casting target
 * and argument to the types that kind needs. Kind 5 refreshes the first row of a DetailsFragment
 * from a ContentDetail and loads its image with Glide. Kind 6 removes a row from the fragment's
 * adapter. Kinds 0 and 4 run a command and then call scheduleNext on a
 * TaskExecutors.SerialExecutor. Any kind not listed focuses an EditText and asks MainActivity's
 * input method manager to show the keyboard.
 */
package app.tasks

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.Row
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteStatement
import com.bumptech.glide.Glide
import com.example.tvmon.data.model.Content
import com.example.tvmon.data.model.ContentDetail
import com.example.tvmon.ui.main.MainActivity
import app.detail.DetailsFragment
import detail.OverviewRowTarget

class TaskRunnable(private val target: Any, private val kind: Int, private val argument: Any) : Runnable {

    /**
     * Wraps a command for a serial executor as kind 4, with the executor as target and the command
     * as argument.
     */
    constructor(command: Runnable, executor: TaskExecutors.SerialExecutor) : this(executor, 4, command)

    override fun run() {
        when (kind) {
            5 -> {
                val fragment = target as DetailsFragment
                val contentDetail = argument as ContentDetail
                // Only the first adapter item is updated. If it is not a DetailsOverviewRow, nothing
                // is changed or notified.
                val row = fragment.rowsAdapter.get(0) as? DetailsOverviewRow
                if (row != null) {
                    // Each field falls back to the fragment's content when the detail value is
                    // blank; for the image, poster comes first and then the detail thumbnail, so
                    // poster "" with thumbnail "t" gives "t".
                    val contentForCard = Content(
                        id = fragment.content.id,
                        title = contentDetail.title.ifBlank { fragment.content.title },
                        url = fragment.content.url,
                        thumbnail = contentDetail.poster.ifBlank { contentDetail.thumbnail }.ifBlank { fragment.content.thumbnail },
                        category = fragment.content.category
                    )
                    // Swap the row item; setItem notifies the row's listeners, dropping cleared
                    // references
                    if (contentForCard !== row.item) {
                        row.item = contentForCard
                    }
                    // Glide loads only a poster or thumbnail from the detail itself; when both are
                    // blank, the card keeps the fragment content's thumbnail and no request is
                    // made.
                    if (contentDetail.poster.isNotBlank() || contentDetail.thumbnail.isNotBlank()) {
                        val thumb = contentDetail.poster.ifBlank { contentDetail.thumbnail }
                        Glide.with(fragment.requireContext()).load(thumb).centerCrop().dontAnimate().into(OverviewRowTarget(row))
                    }

                    // Position 0 is reported as changed even when the item was not replaced, so
                    // the presenter rebinds the row.
                    fragment.rowsAdapter.notifyArrayItemRangeChanged(0, 1)
                }
            }
            6 -> {
                val fragment = target as DetailsFragment
                val row = argument as Row
                fragment.rowsAdapter.remove(row)
            }
            0 -> {
                val executor = target as TaskExecutors.SerialExecutor
                val command = argument as Runnable
                // The command runs on the calling thread, and the finally block calls scheduleNext
                // once it ends, whether it returns or throws.
                try {
                    command.run()
                } finally {
                    executor.scheduleNext()
                }
            }
            4 -> {
                val command = argument as Runnable
                val executor = target as TaskExecutors.SerialExecutor
                try {
                    command.run()
                } finally {
                    // scheduleNext() runs even when command throws.
                    executor.scheduleNext()
                }
            }
            3 -> {
                val statement = target as SupportSQLiteStatement
                val query = argument as String
                // Always throws
                throw NullPointerException()
            }
            2 -> {
                val database = target as SupportSQLiteDatabase
                val tables = argument as Array<String>
                tables.copyOf()
                // Always throws
                throw NullPointerException()
            }
            else -> {
                // Focus the EditText and show the keyboard
                val editText = target as EditText
                val activity = argument as MainActivity
                // Focus is requested first, since showSoftInput acts on the focused view.
                editText.requestFocus()
                // SHOW_IMPLICIT requests the keyboard without forcing it, so the system may
                // decline to show it.
                val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }
}
