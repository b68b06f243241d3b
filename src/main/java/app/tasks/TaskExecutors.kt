package app.tasks

import java.util.ArrayDeque
import java.util.concurrent.Executor

object TaskExecutors {
    /** Runs its commands one at a time, in order, on the executor it is given. */
    class SerialExecutor(private val executor: Executor) : Executor {
        private val tasks = ArrayDeque<Runnable>()
        private var active: Runnable? = null

        @Synchronized
        override fun execute(command: Runnable) {
            tasks.offer(TaskRunnable(this, 0, command))
            if (active == null) scheduleNext()
        }

        @Synchronized
        fun scheduleNext() {
            active = tasks.poll()
            active?.let { executor.execute(it) }
        }
    }
}
