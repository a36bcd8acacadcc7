package ixlero;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/*
 * The program's start: "selftest" runs the generator's self-test; "verify <folder>" checks a
 * folder of test data files, printing progress about once a second. Ctrl-C cancels a verify.
 */
public class Main {

	private static final int TICK_TIME_IN_MS = 1000;

	/** Counted down just before exiting, so a Ctrl-C shutdown waits for the last output. */
	private static final CountDownLatch finished = new CountDownLatch(1);

	public static void main(String[] args) {
		int exitCode = 2;
		try {
			if (args.length == 1 && args[0].equals("selftest")) {
				selfTest();
				exitCode = 0;
			}
			else if (args.length == 2 && args[0].equals("verify")) {
				exitCode = verify(new File(args[1]));
			}
			else {
				System.err.println("Usage: java -jar ixlero.jar selftest | verify <folder>");
			}
		}
		catch (Throwable ex) {
			System.err.println(ex.getMessage());
			exitCode = 1;
		}
		finished.countDown();
		System.exit(exitCode);
	}

	private static void selfTest() {
		TestDataGenerator testDataGenerator = new TestDataGenerator();
		testDataGenerator.init();
		testDataGenerator.selfTest();
		System.out.println("Self-test passed.");
	}

	private static int verify(File testDataFilesPath) throws InterruptedException {
		TestDataGenerator testDataGenerator = new TestDataGenerator();
		testDataGenerator.init();
		WorkerThreadVerifier verifier = new WorkerThreadVerifier(testDataFilesPath, testDataGenerator);
		
		// Ctrl-C starts the shutdown: cancel, and let main report before the program ends.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			verifier.cancel();
			try {
				finished.await();
			}
			catch (InterruptedException ex) {
				// Ends the program without waiting longer.
			}
		}));
		
		verifier.start();
		while (!verifier.waitForEnd(TICK_TIME_IN_MS)) {
			verifier.timerTick(TICK_TIME_IN_MS);
			ProgressUpdateVerifying progress = (ProgressUpdateVerifying)verifier.getProgress();
			System.out.println(String.format("Verifying \"%s\": %d of %d bytes verified.",
					progress.currentFilename, progress.processedDataSize, progress.targetSize));
		}
		
		ProgressUpdateVerifying result = (ProgressUpdateVerifying)verifier.waitForResult();
		System.out.println(String.format("Verification %s: %d of %d bytes verified.",
				verifier.hasBeenCancelled() ? "cancelled" : "passed", result.processedDataSize, result.targetSize));
		return verifier.hasBeenCancelled() ? 130 : 0;
	}
}
