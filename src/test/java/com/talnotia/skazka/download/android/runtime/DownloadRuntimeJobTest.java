/*
 * The download runtime's job as a caller of the library runs it, and the README's example. The
 * caller hands AndroidDownloadRuntime a runner that fetches through HttpTransferClient from a local
 * HTTP server; AndroidDownloadScheduler.schedule queues the task, WorkManager runs
 * SkazkaDownloadWorker once its network constraint is met, and the file arrives. A second task,
 * queued while the network is down, is cancelled through its notification's cancel button and does
 * not run; a blank task id is refused. WorkManager is initialised as the app would, with
 * WorkManager.initialize; its in-process scheduler runs a task once the host reports a validated
 * network (Stubs.network), as a device does. The host's network is not validated until then.
 *   mvn -q test -Dtest=DownloadRuntimeJobTest
 * The other tests: the rules a job rests on (backend and fallback, retry or failure, cancel).
 */
package com.talnotia.skazka.download.android.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.sun.net.httpserver.HttpServer;
import com.talnotia.skazka.download.HttpTransferClient;
import com.talnotia.skazka.download.HttpTransferRequest;
import com.talnotia.skazka.download.TransferTelemetryEvent;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.zaza.reader.Stubs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class DownloadRuntimeJobTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final byte[] body = new byte[50_000];
    private final List<String> ran = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    @Before
    public void start() throws Exception {
        for (int i = 0; i < body.length; i++) body[i] = (byte) (i * 7);
        // GET /TASK serves the body; /busy answers 503, /missing 404; "slow" is cancelled by its
        // user halfway through its body.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String task = exchange.getRequestURI().getPath().substring(1);
            int status = task.equals("busy") ? 503 : task.equals("missing") ? 404 : 200;
            exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (status != 200) return;
                out.write(body, 0, body.length / 2);
                out.flush();
                if (task.equals("slow")) AndroidDownloadScheduler.cancel(context, task);
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (java.io.IOException dropped) {
                // The client stopped reading.
            }
        });
        server.start();
        // The system names the app's process after its package; WorkManager runs work in that one.
        context.getApplicationInfo().processName = context.getPackageName();
        ShadowApplication.setProcessName(context.getPackageName());
        WorkManager.initialize(context, new Configuration.Builder().build());
        // The caller's runner: one HTTP transfer into the app's files, stopped by the task's gate.
        AndroidDownloadRuntime.configure((taskId, control) -> {
            ran.add(taskId);
            URI uri = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/" + taskId);
            new HttpTransferClient(u -> true, control, (u, status, retryAfter) -> { }, bytes -> { },
                    u -> Collections.emptyMap(), new HttpTransferClient.ConnectionLifecycle() {
                        @Override public void beforeOpen(URI u) { }
                        @Override public void opened(URI u, HttpURLConnection connection) { }
                        @Override public void closed(URI u, HttpURLConnection connection) { }
                    }).download(new HttpTransferRequest(uri, null, 1_000_000, 2, 5_000, 5_000, "", false),
                            file(taskId).toPath());
            return AndroidRuntimeResult.SUCCESS;
        });
    }

    @After
    public void stop() throws Exception {
        server.stop(0);
        AndroidDownloadRuntime.clearForTests();
        // Each test's app is a new process: its work ends with it, and the next one initialises
        // WorkManager anew.
        WorkManager.getInstance(context).cancelAllWork().getResult().get();
        WorkManagerImpl.getInstance(context).getWorkDatabase().close();
        WorkManagerImpl.setDelegate(null);
        Field instance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void scheduledTaskArrivesAndACancelledOneNeverRuns() throws Exception {
        Stubs.network(true);
        AndroidDownloadScheduleResult first = AndroidDownloadScheduler.schedule(context, request("chapter-1").build());
        System.out.println("chapter-1 scheduled: " + first.backend() + " " + first.systemId());
        WorkInfo done = await("chapter-1");
        System.out.println("chapter-1 " + done.getState() + ": " + file("chapter-1").length() + " bytes in "
                + file("chapter-1").getName());
        assertEquals(WorkInfo.State.SUCCEEDED, done.getState());
        assertArrayEquals(body, Files.readAllBytes(file("chapter-1").toPath()));

        // chapter-2 is queued while the network is down; its notification's third button cancels
        // it before the network is back.
        Stubs.network(false);
        shadowOf(Looper.getMainLooper()).idle();
        AndroidDownloadScheduler.schedule(context, request("chapter-2").build());
        Notification notification = AndroidDownloadNotificationFactory.create(context, "chapter-2",
                request("chapter-2").build().notification());
        notification.actions[2].actionIntent.send();
        WorkInfo cancelled = await("chapter-2");
        Stubs.network(true);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("chapter-2 after its " + notification.actions[2].title + " button: "
                + cancelled.getState() + "; tasks the runner ran: " + ran);
        assertEquals(WorkInfo.State.CANCELLED, cancelled.getState());
        assertEquals(List.of("chapter-1"), ran);
        assertFalse(file("chapter-2").exists());

        try {
            AndroidDownloadScheduler.schedule(context, request(" ").build());
            fail();
        } catch (IllegalArgumentException refused) {
            System.out.println("blank task id: " + refused.getMessage());
        }
    }

    @Test
    public void taskGoesToDeferredWorkUnlessAUserJobIsAllowed() {
        List<TransferTelemetryEvent> events = new ArrayList<>();
        AndroidDownloadRuntime.configureTelemetry(events::add);
        AndroidDownloadScheduleResult plain = AndroidDownloadScheduler.schedule(context, request("a").build());
        assertEquals(AndroidDownloadBackend.WORK_MANAGER_DEFERRED, plain.backend());
        assertFalse(plain.fallbackUsed());
        // On API 35 a user's transfer asks for a user-initiated job; this system lets the app run
        // none, so it falls back to deferred work, or is refused when it allows no fallback.
        AndroidDownloadScheduleResult user = AndroidDownloadScheduler.schedule(context,
                request("b").userInitiated(true).build());
        assertEquals(AndroidDownloadBackend.WORK_MANAGER_DEFERRED, user.backend());
        assertTrue(user.fallbackUsed());
        try {
            AndroidDownloadScheduler.schedule(context,
                    request("c").userInitiated(true).allowDeferredFallback(false).build());
            fail();
        } catch (IllegalStateException refused) {
            assertEquals(2, events.size());
        }
        assertEquals("true", events.get(1).attributes().get("fallbackUsed"));
    }

    @Test
    public void retryableFailureIsRetriedOtherFailuresAndCancelEndTheTask() throws Exception {
        Stubs.network(true);
        for (String task : List.of("busy", "missing", "slow")) {
            AndroidDownloadScheduler.schedule(context, request(task).build());
        }
        WorkInfo busy = await("busy");
        assertEquals(WorkInfo.State.ENQUEUED, busy.getState());
        assertEquals(1, busy.getRunAttemptCount());
        assertEquals(WorkInfo.State.FAILED, await("missing").getState());
        // Cancelled halfway, the transfer stops at its gate and the task ends: no second try.
        WorkInfo slow = await("slow");
        assertTrue(slow.getState() == WorkInfo.State.FAILED || slow.getState() == WorkInfo.State.CANCELLED);
        // WorkManager runs the three side by side, in any order; each once.
        assertEquals(List.of("busy", "missing", "slow"), ran.stream().sorted().toList());
        assertTrue(file("slow").length() < body.length);
    }

    /** The task's state once WorkManager has ended it or run it once (at most 10 s), idling the main looper. */
    private WorkInfo await(String taskId) throws Exception {
        String name = AndroidDownloadScheduler.workName(taskId);
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10); ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            WorkInfo info = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name)
                    .get(10, TimeUnit.SECONDS).get(0);
            boolean retried = info.getState() == WorkInfo.State.ENQUEUED && info.getRunAttemptCount() > 0;
            if (info.getState().isFinished() || retried || System.nanoTime() > end) return info;
        }
    }

    private File file(String taskId) {
        return new File(context.getFilesDir(), taskId + ".cbz");
    }

    private static AndroidDownloadExecutionRequest.Builder request(String taskId) {
        return AndroidDownloadExecutionRequest.builder(taskId, new AndroidDownloadNotificationSpec(
                android.R.drawable.stat_sys_download, "downloads", "Downloads", "Chapter", "",
                "Pause", "Resume", "Cancel"));
    }
}
