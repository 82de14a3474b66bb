/*
 * Checks that setting up LoginActivity in Robolectric turns on the worker-state preference,
 * enqueues exactly one unique work item under WORK, and that this work starts VoVpnService. It
 * then cancels that work, sets the activity up again, and requires that the activity leave the
 * cancelled entry in place.
 */
package com.valtavo.app;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.valtavo.app.Utility.PrefUtil;
import com.valtavo.app.VPN.VoVpnService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VpnWorkerTest {

    private static final String WORK = "com.zanira.vpn.vpn_worker";

    @Test
    public void loginSchedulesTheWorkerOnceAndItStartsTheService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertTrue(PrefUtil.getBooleanPreference(app, Constants.PREF_WORKER_STATE, false));
        WorkManager workManager = WorkManager.getInstance(app);
        // The returned future is blocked on for at most 10 seconds, so a slow WorkManager ends the
        // test with a TimeoutException rather than hanging it.
        List<WorkInfo> work = workManager.getWorkInfosForUniqueWork(WORK).get(10, TimeUnit.SECONDS);
        assertEquals(1, work.size());
        Intent started = null;
        // The loop polls for up to 20 seconds because the worker runs on WorkManager's executor.
        // Each pass idles the main looper so posted tasks run, then takes the next recorded
        // startService intent. If none arrives, started stays null and the test fails at the
        // getComponent call below.
        for (long end = System.currentTimeMillis() + 20000; started == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedService();
            Thread.sleep(50);
        }
        assertEquals(VoVpnService.class.getName(), started.getComponent().getClassName());
        // once scheduled, a later start leaves the work alone, even when it was cancelled since
        workManager.cancelUniqueWork(WORK).getResult().get(10, TimeUnit.SECONDS);
        Robolectric.buildActivity(LoginActivity.class).setup();
        work = workManager.getWorkInfosForUniqueWork(WORK).get(10, TimeUnit.SECONDS);
        // The cancelled entry is still listed by getWorkInfosForUniqueWork. So one entry in state
        // CANCELLED means the second setup enqueued nothing new.
        assertEquals(WorkInfo.State.CANCELLED, work.get(0).getState());
        assertEquals(1, work.size());
    }
}
