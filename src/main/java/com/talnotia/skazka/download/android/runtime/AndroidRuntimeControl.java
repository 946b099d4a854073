/*
 * Lets the transfer engine's gate follow the per-task state persisted in the control store. check
 * returns while the state is RUNNING, throws a CANCELLED DownloadException when it is CANCELLED,
 * and otherwise sleeps and polls every 250 ms. The request methods write the same store that the
 * scheduler's pause, resume and cancel write. A state change made through any instance or process
 * path is therefore seen on the next poll.
 */
package com.talnotia.skazka.download.android.runtime;

import android.content.Context;

import com.talnotia.skazka.download.DownloadErrorCategory;
import com.talnotia.skazka.download.DownloadException;
import com.talnotia.skazka.download.HttpTransferClient;

import java.io.IOException;

/** Maps persisted scheduler intent onto the core transfer engine gate. */
public final class AndroidRuntimeControl implements HttpTransferClient.Gate {
	private static final long PAUSE_POLL_MILLIS = 250L;
	private final String taskId;
	private final AndroidDownloadControlStore store;

	public AndroidRuntimeControl(Context context, String taskId) {
		this.taskId = taskId == null ? "" : taskId.trim();
		if (this.taskId.isEmpty()) {
			throw new IllegalArgumentException("taskId is required");
		}
		this.store = new AndroidDownloadControlStore(context);
	}

	public String taskId() {
		return taskId;
	}

	public boolean isPaused() {
		return store.state(taskId) == AndroidDownloadControlStore.State.PAUSED;
	}

	public boolean isCancelled() {
		return store.state(taskId) == AndroidDownloadControlStore.State.CANCELLED;
	}

	@Override
	public void check() throws IOException {
		// The loop runs until the thread's interrupt flag is set, which leads to the cancelled
		// exception after the loop. Any state other than CANCELLED or RUNNING, such as PAUSED,
		// keeps the loop sleeping.
		while (!Thread.currentThread().isInterrupted()) {
			AndroidDownloadControlStore.State state = store.state(taskId);
			if (state == AndroidDownloadControlStore.State.CANCELLED) {
				throw cancelled("Download cancelled");
			}
			if (state == AndroidDownloadControlStore.State.RUNNING) {
				return;
			}
			try {
				Thread.sleep(PAUSE_POLL_MILLIS);
			} catch (InterruptedException interrupted) {
				// Restores the interrupt flag, which Thread.sleep cleared, so code above the gate
				// still sees the interruption.
				Thread.currentThread().interrupt();
				throw new DownloadException(
					DownloadErrorCategory.CANCELLED,
					0,
					"Runtime pause interrupted",
					interrupted
				);
			}
		}
		throw cancelled("Runtime thread interrupted");
	}

	public void requestPause() {
		store.paused(taskId);
	}

	public void requestResume() {
		store.running(taskId);
	}

	public void requestCancel() {
		store.cancelled(taskId);
	}

	private static DownloadException cancelled(String message) {
		return new DownloadException(DownloadErrorCategory.CANCELLED, message);
	}
}
