package androidx.room

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.media.AudioTrack
import android.util.Log
import android.view.View

import androidx.constraintlayout.motion.widget.ViewTransition
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.strictmode.Violation
import androidx.profileinstaller.ProfileInstallerInitializer

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.exoplayer2.audio.AudioRendererEventListener
import com.google.android.exoplayer2.audio.DefaultAudioSink
import com.google.android.exoplayer2.util.ConditionVariable
import com.google.android.exoplayer2.util.NetworkTypeObserver
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoRendererEventListener
import com.google.android.exoplayer2.video.VideoSize
import com.google.android.exoplayer2.video.spherical.SphericalGLSurfaceView
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture

import java.util.Arrays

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
            1 -> {
                val transition = first as ViewTransition
                val views = second as Array<View>
                // A value of -1 means no tag id; the tag is set to the current System.nanoTime().
                if (transition.mSetsTag != -1) {
                    for (view in views) {
                        view.setTag(transition.mSetsTag, System.nanoTime())
                    }
                }
                // Clearing runs after setting, so if both fields hold the same id the tag ends up
                // null.
                if (transition.mClearsTag != -1) {
                    for (view in views) {
                        view.setTag(transition.mClearsTag, null)
                    }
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
            5 -> ProfileInstallerInitializer.`$r8$lambda$QGpANLTF0YGY0pXfe2eje4OKwkc`(
                first as ProfileInstallerInitializer,
                second as Context
            )
            6 -> {
                val client = first as MultiInstanceInvalidationClient
                val tables = second as Array<String>
                val invalidationTracker = client.invalidationTracker
                // Observers get their own copy, so later changes to the caller's array do not
                // reach them.
                val tablesCopy = Arrays.copyOf(tables, tables.size)
                // The map is locked for the whole loop, so code that also synchronizes on it
                // cannot change it during iteration.
                synchronized(invalidationTracker.observerMap) {
                    for (entry in invalidationTracker.observerMap as Iterable<Map.Entry<*, *>>) {
                        val observer = entry.key as InvalidationTracker.Observer
                        val wrapper = entry.value as InvalidationTracker.ObserverWrapper
                        // The client's own observer is skipped.
                        if (observer !is `MultiInstanceInvalidationClient$1`) {
                            wrapper.`notifyByTableNames$room_runtime_release`(tablesCopy)
                        }
                    }
                }
            }
            7 -> {
                val service: JobService = first as JobInfoSchedulerService
                val parameters = second as JobParameters
                // Passing false tells the scheduler the job is done and should not be rescheduled.
                service.jobFinished(parameters, false)
            }
            8 -> AudioRendererEventListener.EventDispatcher.`$r8$lambda$qVO9pa_4YLmYUz_tomYMJyAcdFw`(
                first as AudioRendererEventListener.EventDispatcher,
                second as String
            )
            9 -> DefaultAudioSink.`$r8$lambda$_pmErlEQKqFam1a5jM_4lq8BepM`(
                first as AudioTrack,
                second as ConditionVariable
            )
            10 -> NetworkTypeObserver.`$r8$lambda$EVCFWWbwcYvLW4o0qHoGjijNIek`(
                first as NetworkTypeObserver,
                second as NetworkTypeObserver.Listener
            )
            11 -> Util.`$r8$lambda$lciPjQTIl8EORFgORqEmHr5uUWw`(
                first as SettableFuture<Any?>,
                second as ListenableFuture<Any?>
            )
            12 -> VideoRendererEventListener.EventDispatcher.`$r8$lambda$EnBzaqjI2qZeskK6CNmjQNAFjM8`(
                first as VideoRendererEventListener.EventDispatcher,
                second as String
            )
            13 -> VideoRendererEventListener.EventDispatcher.`$r8$lambda$i04wPF7sqeF517haiQJIb2PRkco`(
                first as VideoRendererEventListener.EventDispatcher,
                second as VideoSize
            )
            14 -> VideoRendererEventListener.EventDispatcher.`$r8$lambda$Qg02B3kmpoAXTvNOHrUNrrSZ9Nc`(
                first as VideoRendererEventListener.EventDispatcher,
                second as Exception
            )
            else -> SphericalGLSurfaceView.`$r8$lambda$UBzzr65Zo1XPkIEBcqr2dbWk4y4`(
                first as SphericalGLSurfaceView,
                second as SurfaceTexture
            )
        }
    }
}
