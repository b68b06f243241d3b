/*
 * Exercises three helpers directly. MultiContainer wraps a MutableScatterMap whose values are
 * either a single scope or a MutableScatterSet of scopes. TaskExecutors.SerialExecutor wraps an
 * executor that only queues, and the test drains that queue by hand. TaskRunnable's integer
 * argument selects what it does. The container test writes entries straight into the backing map,
 * then checks removal by key and scope, removal of a scope across all keys, and clear.
 */
package app.tasks

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.collection.MutableScatterMap
import androidx.collection.MutableScatterSet
import androidx.collection.mutableScatterSetOf
import com.example.tvmon.ui.main.MainActivity
import entity.AppDatabase
import java.util.ArrayDeque
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.get
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import support.AppTest

@RunWith(RobolectricTestRunner::class)
class TasksTest : AppTest() {
    private val a = "scope a"
    private val b = "scope b"

    @Test
    fun multiContainerRemovesScopesByKeyAndByValue() {
        val container = MultiContainer(2)
        @Suppress("UNCHECKED_CAST")
        val map = container.value as MutableScatterMap<Any?, Any?>
        map["one"] = a
        map["many"] = mutableScatterSetOf(a, b)
        assertTrue(container.contains("one"))
        assertFalse(container.remove("one", b))
        // Removing a key's only scope drops the key, while a scope that doesn't match leaves it in
        // place.
        assertTrue(container.remove("one", a))
        assertFalse(container.contains("one"))
        // From a set of two, removing one scope keeps the key, and removing the last one drops it.
        assertTrue(container.remove("many", a))
        assertTrue(container.contains("many"))
        assertFalse(container.remove("many", "scope c"))
        assertTrue(container.remove("many", b))
        assertFalse(container.contains("many"))

        map["x"] = a
        map["y"] = mutableScatterSetOf(a, b)
        map["z"] = b
        // removeValue takes a out of every key: x, which held only a, goes; y's set keeps only b;
        // z, holding b, stays.
        container.removeValue(a)
        assertFalse(container.contains("x"))
        assertEquals(setOf(b), (map["y"] as MutableScatterSet<*>).asSet())
        assertTrue(container.contains("z"))
        container.clear()
        assertEquals(0, map.size)
        assertFalse(container.contains("z"))
        // After clear, the container still reads the same map, as the new entry w shows.
        map["w"] = a
        assertTrue(container.contains("w"))
        assertEquals("<x>", MultiContainer("x").toString())
    }

    @Test
    fun serialExecutorRunsOneAtATimeInOrderAlsoAfterAThrow() {
        val ran = mutableListOf<Int>()
        val pending = ArrayDeque<Runnable>()
        // The executor handed in only queues each runnable, so nothing runs until the test polls
        // it.
        val serial = TaskExecutors.SerialExecutor { pending.add(it) }
        serial.execute { ran += 1 }
        serial.execute { throw IllegalStateException() }
        serial.execute { ran += 3 }
        // Three execute calls leave only one runnable queued, so the serial executor passes the
        // next task on only after the previous one has run.
        assertEquals(1, pending.size)
        pending.poll().run()
        // The exception propagates out of run, yet the third task is still queued afterwards, so
        // one failing task doesn't stall the rest.
        assertThrows(IllegalStateException::class.java) { pending.poll().run() }
        pending.poll().run()
        assertEquals(listOf(1, 3), ran)
        assertTrue(pending.isEmpty())
    }

    @Test
    fun theLastKindShowsTheKeyboardAndTheDatabaseKindsThrow() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Kind 1, given an EditText and the activity, brings up the soft keyboard, as the shadow
        // InputMethodManager reports.
        TaskRunnable(EditText(activity), 1, activity).run()
        val keyboard = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        assertTrue(shadowOf(keyboard).isSoftInputVisible)
        val database = get<AppDatabase>(AppDatabase::class.java).openHelper.writableDatabase
        // Kinds 2 and 3 take the writable database with table names, or a compiled statement with
        // a string, and the test expects NullPointerException from both.
        assertThrows(NullPointerException::class.java) { TaskRunnable(database, 2, arrayOf("cached_content")).run() }
        assertThrows(NullPointerException::class.java) { TaskRunnable(database.compileStatement("SELECT 1"), 3, "q").run() }
        // settle() lets any work these calls started finish before AppTest's teardown stops Koin.
        settle()
    }
}
