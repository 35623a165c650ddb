package androidx.room

import android.graphics.Typeface
import android.util.Log

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.strictmode.Violation

/**
 * Runnable shared by several call sites; [classId] selects the action and
 * [first] / [second] hold the captured values for it.
 */
class TransactionExecutorLambda0(
    private val first: Any?,
    private val classId: Int,
    private val second: Any?
) : Runnable {

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // classId picks the branch, and first and second must have the types cast there or a
        // ClassCastException is thrown.
        when (classId) {
            0 -> {
                // Runs the queued command, then hands over to the next queued task.
                val runnable = first as Runnable
                val executor = second as TransactionExecutor
                // The finally block advances the queue even if the command throws; without it
                // active would stay set and no later task would run.
                try {
                    runnable.run()
                } finally {
                    executor.scheduleNext()
                }
            }
            2 -> (first as ResourcesCompat.FontCallback).onFontRetrieved(second as Typeface)
            4 -> {
                val s = first as String?
                val violation = second as Violation
                // The violation is logged and then rethrown, so it leaves run() on whatever thread
                // runs this.
                Log.e("FragmentStrictMode", "Policy violation with PENALTY_DEATH in " + s, violation)
                throw violation
            }
        }
    }
}
