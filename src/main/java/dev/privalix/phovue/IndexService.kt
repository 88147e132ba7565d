package dev.privalix.phovue

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.work.ListenableWorker
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Foreground indexing while the app is visible; it runs IndexRunner until the work is done or paused, then stops itself. */
class IndexService : Service() {
    private var job: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val app = application as PhovueApp
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("index", getString(R.string.index_channel), NotificationManager.IMPORTANCE_LOW)
        )
        // The same notification id as IndexWorker's, so the two never show side by side.
        ServiceCompat.startForeground(
            this, 42,
            NotificationCompat.Builder(this, "index")
                .setSmallIcon(android.R.drawable.ic_menu_gallery)
                .setContentTitle(getString(R.string.index_notification))
                .setContentText(getString(R.string.offline_body))
                .setOngoing(true)
                .build(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
        )
        // A start while a run is going on joins that run.
        if (job?.isActive != true) job = app.scope.launch {
            try {
                val ids = intent?.getLongArrayExtra("media_ids")?.toSet()
                var result = IndexRunner(app).run(ids)
                // A run that ends on its batch limits continues at once; one stopped by heat waits
                // until BasicCoolingGate sees the device cool, or gives up.
                while (result is ListenableWorker.Result.Retry && !app.paused) {
                    if (ResourcePolicy.thermalOnly(app.readResources())) {
                        val gate = BasicCoolingGate(SystemClock.elapsedRealtime())
                        var decision = CoolingDecision.WAIT
                        while (decision == CoolingDecision.WAIT) {
                            delay(2_000)
                            decision = gate.observe(app.readResources(), SystemClock.elapsedRealtime())
                        }
                        if (decision == CoolingDecision.STOP) {
                            app.pauseIndex()
                            app.indexStatus.value = getString(R.string.index_cooling_stopped)
                            break
                        }
                        app.indexStatus.value = getString(R.string.index_cooled_resume)
                    }
                    result = IndexRunner(app).run(ids)
                }
            } finally {
                app.indexStarting.value = false
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    // pauseIndex stops this service, which cancels the run.
    override fun onDestroy() {
        job?.cancel()
        super.onDestroy()
    }
}
