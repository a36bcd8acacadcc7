package myutils;

/*
 * The base of a background worker: runs workerThreadEntryPoint() in a thread of its own,
 * publishes its progress and honours a cancel request.
 */
public abstract class WorkerThreadBase {

	/*
	 * A worker's progress. updateProgress publishes a copy, so the fields a reader sees are
	 * never changed under it.
	 */
	public static class ProgressUpdateBase implements Cloneable {

		public ProgressUpdateBase copy() {
			try {
				return (ProgressUpdateBase)clone();
			}
			catch (CloneNotSupportedException ex) {
				throw ErrUtils.asRuntimeException(ex, "Cannot copy the progress: ");
			}
		}
	}

	private Thread thread;
	private volatile ProgressUpdateBase latestProgress;
	private volatile boolean cancelRequested = false;
	private volatile Throwable failure;

	protected void initWorker(String threadName, ProgressUpdateBase progress) {
		updateProgress(progress);
		this.thread = new Thread(() -> {
			try {
				updateProgress(workerThreadEntryPoint());
			}
			catch (Throwable ex) {
				this.failure = ex;
			}
		}, threadName);
	}

	/**
	 * Runs in the worker's thread; what it returns is the final progress.
	 */
	protected abstract ProgressUpdateBase workerThreadEntryPoint();

	/**
	 * Called by the starter's timer every tick while the worker runs.
	 */
	public abstract void timerTick(int elapsedTickTimeInMs);

	protected void updateProgress(ProgressUpdateBase progress) {
		this.latestProgress = progress.copy();
	}

	/**
	 * Returns true once a cancel was requested; the worker should then stop.
	 */
	protected boolean cancelAndPausePoint() {
		return this.cancelRequested;
	}

	public boolean hasBeenCancelled() {
		return this.cancelRequested;
	}

	public void start() {
		this.thread.start();
	}

	public void cancel() {
		this.cancelRequested = true;
	}

	public ProgressUpdateBase getProgress() {
		return this.latestProgress;
	}

	/**
	 * Returns true once the worker has ended, waiting at most timeoutInMs for it.
	 */
	public boolean waitForEnd(int timeoutInMs) throws InterruptedException {
		this.thread.join(timeoutInMs);
		return !this.thread.isAlive();
	}

	/**
	 * Waits for the end; returns the final progress, or throws what the worker ended with.
	 */
	public ProgressUpdateBase waitForResult() throws InterruptedException {
		this.thread.join();
		if (this.failure != null) {
			throw ErrUtils.asRuntimeException(this.failure, "");
		}
		return this.latestProgress;
	}
}
