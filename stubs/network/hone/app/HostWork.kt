// Stands in for WorkManager's scheduler, which doesn't run work on its own on Robolectric's JVM:
// runs the work the app enqueued, now, through the worker classes WorkManager would create.
package network.hone.app

import android.content.Context
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.common.util.concurrent.Futures
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers

object HostWork {
    /** Runs each enqueued piece of work once; returns the names of the worker classes run. */
    fun runEnqueued(ctx: Context): List<String> =
        WorkManager.getInstance(ctx).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get().mapNotNull { info ->
            // WorkManager tags each request with its worker's class name.
            val cls = info.tags.firstNotNullOfOrNull { tag ->
                runCatching { Class.forName(tag) }.getOrNull()?.takeIf { ListenableWorker::class.java.isAssignableFrom(it) }
            } ?: return@mapNotNull null
            @Suppress("UNCHECKED_CAST")
            run(ctx, cls as Class<out ListenableWorker>, info.id, info.tags)
            cls.name
        }

    /** Creates the worker the way WorkManager does and waits for its result. */
    fun run(ctx: Context, cls: Class<out ListenableWorker>, id: UUID = UUID.randomUUID(), tags: Set<String> = emptySet()): ListenableWorker.Result {
        val exec = Executors.newSingleThreadExecutor()
        val params = WorkerParameters(id, Data.EMPTY, tags, WorkerParameters.RuntimeExtras(), 0, 0, exec, Dispatchers.Default,
            WorkManagerTaskExecutor(exec), WorkManager.getInstance(ctx).configuration.workerFactory,
            { _, _, _ -> Futures.immediateFuture(null) }, { _, _, _ -> Futures.immediateFuture(null) })
        val worker = cls.getConstructor(Context::class.java, WorkerParameters::class.java).newInstance(ctx.applicationContext, params)
        return try { worker.startWork().get() } finally { exec.shutdown() }
    }
}
