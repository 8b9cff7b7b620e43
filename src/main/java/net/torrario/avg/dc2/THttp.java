package net.torrario.avg.dc2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * The game's HTTP client: one GET at a time, on its own thread.
 */
class THttp {
	private Thread thread;
	/**
	 * Set by cancel on the caller's thread and read by the worker between reads.
	 */
	private volatile boolean cancelled;
	/** Left set by a request that failed or was cancelled. */
	volatile boolean error;

	/**
	 * Starts a GET of url into file; false while another request runs.
	 */
	public synchronized boolean get(final String url, final File file) {
		if (isBusy()) {
			return false;
		}
		this.cancelled = false;
		this.error = false;
		this.thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
					byte[] buffer = new byte[8192];
					int length;
					// Cancellation is checked only between reads, so a read in progress finishes
					// first.
					while (!cancelled && (length = in.read(buffer)) >= 0) {
						out.write(buffer, 0, length);
					}
				} catch (IOException e) {
					error = true;
				}
				// A cancelled transfer leaves a partial file, so it counts as an error even
				// without an exception.
				if (cancelled) {
					error = true;
				}
			}
		});
		this.thread.start();
		return true;
	}

	public boolean isBusy() {
		// False before the first request and once its thread has ended.
		return this.thread != null && this.thread.isAlive();
	}

	/**
	 * The request stops at its next read; mayInterruptIfRunning also interrupts its thread.
	 */
	public void cancel(boolean mayInterruptIfRunning) {
		this.cancelled = true;
		if (mayInterruptIfRunning && this.thread != null) {
			this.thread.interrupt();
		}
	}

	/**
	 * error stays set after a failure until this is called or the next get starts.
	 */
	public void clearErrorStatus() {
		this.error = false;
	}
}
