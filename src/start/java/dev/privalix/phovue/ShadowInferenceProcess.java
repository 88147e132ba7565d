package dev.privalix.phovue;

import android.os.Process;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

/** Process.killProcess ends the inference process, the only one this app kills (see AppHost.kt). */
@Implements(Process.class)
public class ShadowInferenceProcess extends ShadowProcess {
    @Implementation
    protected static void killProcess(int pid) {
        InferenceProcess.kill();
    }
}
