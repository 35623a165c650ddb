/*
 * Runs submitted commands one at a time on the wrapped executor. Each queued wrapper calls
 * scheduleNext after its command finishes, even if the command throws. A new command is dispatched
 * at once only when nothing is active.
 */
package androidx.room

import java.util.ArrayDeque
import java.util.concurrent.Executor

/**
 * Runs submitted commands one after another, in submission order, on the wrapped executor.
 */
class TransactionExecutor(private val executor: Executor) : Executor {
    private val tasks = ArrayDeque<Runnable>()
    private var active: Runnable? = null
    private val syncLock = Any()

    override fun execute(command: Runnable) {
        synchronized(syncLock) {
            tasks.offer(TransactionExecutorLambda0(command, 0, this))
            if (active == null) {
                scheduleNext()
            }
        }
    }

    fun scheduleNext() {
        synchronized(syncLock) {
            // Clearing active when the queue is empty lets the next execute call dispatch
            // immediately.
            active = tasks.poll()
            val next = active
            if (next != null) {
                executor.execute(next)
            }
        }
    }
}
