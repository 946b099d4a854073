/*
 * Exercises UpdateCoordinator under Robolectric in two ways: the static offer rule, which maps a
 * selection, the installed version code and the device SDK to 0 or a string resource, and a live
 * coordinator fed by an in-memory adapter. The live test sets the app's installed version code
 * through the package manager shadow, then alternates check and download, polling status().phase()
 * because the phase changes after the call returns. The adapter serves whatever selection and
 * retained file the test last assigned, and its transport always throws, so a download can only
 * come from the retained file.
 */
package com.talnotia.skazka.update.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.talnotia.skazka.update.Hashing;
import com.talnotia.skazka.update.UpdateManifest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the coordinator offers, and that a download is ready only after it verifies. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCoordinatorRulesTest {
    /**
     * 64 hex characters, the shape of a SHA-256 digest; used as the evidence hash and as the
     * default manifest hash, which the test file's bytes do not match.
     */
    private static final String SHA = "a".repeat(64);

    /**
     * The manifest repeats the package, version code, minimum SDK, size and hash passed in; the
     * evidence carries the current time and that time plus 3 600 000 ms, one hour.
     */
    private static UpdateAdapter.Selection selection(String packageName, long code, UpdateAdapter.Access access,
                                                     boolean rollout, int minSdk, String sha, long size) {
        long now = System.currentTimeMillis();
        return new UpdateAdapter.Selection(
                new UpdateAdapter.Identity("skazka-hub", packageName, "2.0", code, sha), "public", access, rollout,
                UpdateAdapter.InstallMode.SYSTEM_INSTALLER,
                new UpdateManifest(1, packageName, code, "2.0", minSdk, size, sha,
                        "https://updates.example/open-source/releases/example-releases/v2.0/app.apk", ""),
                "v2.0", new UpdateAdapter.Notes("", ""), "", List.of(),
                new UpdateAdapter.Evidence("test", SHA, code, now, now + 3_600_000L, ""));
    }

    @Test
    public void offerComparesVersionAccessRolloutAndDevice() {
        String app = "me.zaza.reader";
        // 0 means an offer: version 42 over installed 41, rollout open, minimum SDK 33 on a device
        // at 34; a pending restore still offers.
        assertEquals(0, UpdateCoordinator.offer(selection(app, 42, UpdateAdapter.Access.ALLOWED, true, 33, SHA, 1), 41, 34));
        assertEquals(0, UpdateCoordinator.offer(selection(app, 42, UpdateAdapter.Access.RESTORE_PENDING, true, 33, SHA, 1), 41, 34));
        // Each later case changes one input from the offering case: no selection, an equal or
        // lower version, revoked access, a closed rollout, or a minimum SDK of 35 above the
        // device's 34.
        assertEquals(R.string.update_no_release, UpdateCoordinator.offer(null, 41, 34));
        assertEquals(R.string.update_no_newer, UpdateCoordinator.offer(selection(app, 41, UpdateAdapter.Access.ALLOWED, true, 33, SHA, 1), 41, 34));
        assertEquals(R.string.update_no_newer, UpdateCoordinator.offer(selection(app, 40, UpdateAdapter.Access.ALLOWED, true, 33, SHA, 1), 41, 34));
        assertEquals(R.string.update_access_unavailable, UpdateCoordinator.offer(selection(app, 42, UpdateAdapter.Access.REVOKED, true, 33, SHA, 1), 41, 34));
        assertEquals(R.string.update_rollout_pending, UpdateCoordinator.offer(selection(app, 42, UpdateAdapter.Access.ALLOWED, false, 33, SHA, 1), 41, 34));
        assertEquals(R.string.update_incompatible, UpdateCoordinator.offer(selection(app, 42, UpdateAdapter.Access.ALLOWED, true, 35, SHA, 1), 41, 34));
    }

    /** Serves one selection and a retained file in place of a network download. */
    private static final class Adapter implements UpdateAdapter {
        /**
         * volatile so the test's assignments are visible to whichever thread the coordinator reads
         * them on.
         */
        volatile Selection selection;
        volatile Path retained;
        /**
         * Every transport request fails, so nothing is fetched from the network.
         */
        @Override public UpdateTransportAccess transportAccess(Purpose purpose) throws IOException {
            throw new IOException("no network in this test");
        }
        /**
         * refresh reports the current selection with an empty list.
         */
        @Override public Snapshot refresh(UpdateIo io) { return new Snapshot(selection, List.of()); }
        /**
         * Never objects, so the selection always counts as still current.
         */
        @Override public void assertCurrent(Selection expected, UpdateIo io) { }
        /**
         * Returns the file the test set, or null until it is set.
         */
        @Override public java.nio.file.Path retainedDownload(Selection expected) { return retained; }
    }

    /** The previous operation may still be returning after it published its phase. */
    private static void start(java.util.function.BooleanSupplier operation) throws Exception {
        // Retries every 10 ms, up to 500 tries or about 5 s, until the call returns true.
        for (int i = 0; i < 500 && !operation.getAsBoolean(); i++) Thread.sleep(10);
    }

    private static void await(UpdateCoordinator coordinator, UpdateCoordinator.Phase phase) throws Exception {
        // Polls the phase the same way; the assertion message is the status's error text, so a
        // wrong phase shows why.
        for (int i = 0; i < 500 && coordinator.status().phase() != phase; i++) Thread.sleep(10);
        assertEquals(coordinator.status().error(), phase, coordinator.status().phase());
    }

    @Test
    public void checkOffersTheNewerReleaseAndOnlyAVerifiedFileBecomesReady() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Path file = Files.createTempFile("update", ".apk");
        Files.write(file, "not the release".getBytes());
        Adapter adapter = new Adapter();
        // The shadow package manager reports version code 41 for the app, which installedCode then
        // reads.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .setLongVersionCode(41);
        UpdateCoordinator coordinator = new UpdateCoordinator(context, adapter);
        long installed = coordinator.installedCode();

        // Same version as installed: check ends in CURRENT with the no-newer notice.
        adapter.selection = selection(context.getPackageName(), installed, UpdateAdapter.Access.ALLOWED, true, 33, SHA, 15);
        start(coordinator::check);
        await(coordinator, UpdateCoordinator.Phase.CURRENT);
        assertEquals(R.string.update_no_newer, coordinator.status().notice());

        // One above installed with open access: check ends in AVAILABLE.
        adapter.selection = selection(context.getPackageName(), installed + 1, UpdateAdapter.Access.ALLOWED, true, 33, SHA, 15);
        start(coordinator::check);
        await(coordinator, UpdateCoordinator.Phase.AVAILABLE);
        assertEquals(installed + 1, coordinator.status().selection().identity().versionCode());

        // A file whose hash differs from the manifest is refused and not kept.
        adapter.retained = file;
        // With the transport always failing, download uses the retained file, whose bytes do not
        // hash to SHA.
        start(coordinator::download);
        await(coordinator, UpdateCoordinator.Phase.ERROR);
        assertTrue(coordinator.status().error().contains("SHA-256"));
        // file(SHA) is where the coordinator keeps a download for that hash; it must not exist
        // after the refusal.
        assertFalse(coordinator.file(SHA).exists());

        // The right bytes that are not this app's signed package are refused as well.
        String sha = Hashing.sha256(file);
        // The manifest now carries the file's real hash, and check runs again so the available
        // selection holds that manifest before the download.
        adapter.selection = selection(context.getPackageName(), installed + 1, UpdateAdapter.Access.ALLOWED, true, 33, sha, 15);
        start(coordinator::check);
        await(coordinator, UpdateCoordinator.Phase.AVAILABLE);
        start(coordinator::download);
        await(coordinator, UpdateCoordinator.Phase.ERROR);
        assertNotNull(coordinator.status().error());
        // readyHash stays empty in the coordinator's preferences, so nothing is recorded as ready
        // to install.
        assertEquals("", coordinator.prefs().getString("readyHash", ""));
    }
}
