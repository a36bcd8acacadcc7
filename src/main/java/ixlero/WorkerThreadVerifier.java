/*
 * Checks each test data file by reading it in blocks and comparing every byte with reference data
 * that TestDataGenerator rebuilds from the file number, the absolute file position and the header
 * seed. The constructor finds the files, sets the progress target to their total size, and throws
 * when the file set reports clean or its total size is zero. The worker thread verifies the last
 * file first, then every other file. For each block, a single-thread pool fills the expected
 * buffer while the worker reads the file. Progress counts header bytes plus verified bytes.
 */
package ixlero;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import myutils.ErrUtils;
import myutils.FileUtils;
import myutils.WorkerThreadBase;

/*
 * A worker thread that verifies the test data and reports
 * the reading progress.
 */
public class WorkerThreadVerifier extends WorkerThreadBase {

	/* Read one byte at a time. For debugging purposes only.
	 */
	private static final boolean readOneByteAtATimeForDebuggingPurposes = false;

	private static final boolean useGeneratorThread = true;
	
	ExecutorService threadPool;
	private TestDataGenerator testDataGenerator;
	private SetOfTestDataFiles files;
	private final ProgressUpdateVerifying currentProgress = new ProgressUpdateVerifying();
	
	/**
	 * Both buffers are shared with the generator task, which writes only expectedDataBuffer; the
	 * comparison reads it only after the task's get() returns.
	 */
	private byte[] readDataBuffer = new byte[1024*1024];
	private byte[] expectedDataBuffer = new byte[1024*1024];

	WorkerThreadVerifier(File testDataFilesPath, TestDataGenerator testDataGenerator) throws InterruptedException {
		this.testDataGenerator = testDataGenerator;
		
		if (!testDataFilesPath.exists()) {
			throw new RuntimeException(String.format("Path \"%1$s\" not found.", testDataFilesPath.getAbsolutePath()));
		}
		
		this.files = new SetOfTestDataFiles();
		this.files.discoverExistingFiles(testDataFilesPath, true);

		this.currentProgress.targetSize = this.files.totalRealSize;
		
		if (this.files.isClean() || this.files.totalRealSize == 0)
			throw new RuntimeException("There is no test data to verify.");
		
		initWorker("TestDataReader", this.currentProgress);
		
		if (useGeneratorThread) {
			// Generate reference data in a separate background thread.
			threadPool = Executors.newFixedThreadPool(1);
		}
	}

	@Override
	protected ProgressUpdateBase workerThreadEntryPoint() {
		try
		{
			// The later loop skips this file by reference identity with ==, so the same File
			// object from the file set must be used here.
			this.verifyFile(this.files.lastFilename);
			
			for (Iterator<File> it=this.files.allFilenames.iterator(); it.hasNext();) {
				if (cancelAndPausePoint())
					break;
				
				File f = it.next();
				
				if (f == this.files.lastFilename)
				{
					// Don't count this file twice
					continue;
				}

				assert 0 != f.getAbsolutePath().compareTo(this.files.lastFilename.getAbsolutePath()) : ErrUtils.assertionFailed();

				this.verifyFile(f);
			}

			assert hasBeenCancelled() || this.currentProgress.processedDataSize == this.files.totalRealSize : ErrUtils.assertionFailed();
			
			return this.currentProgress;
		}
		finally
		{
			if (threadPool != null) {
				// Runs even when verification throws; each block's task is awaited before the next
				// is submitted, so no queued task is expected here.
				final List<Runnable> awaitingTasks = threadPool.shutdownNow();
				assert awaitingTasks.isEmpty() : ErrUtils.assertionFailed();
			}
		}
	}

	@Override
	public void timerTick(int elapsedTickTimeInMs) {
	}

	private void verifyFile(File filename) {
		RandomAccessFile ra = null;
		
		try {		
			this.currentProgress.currentFilename = filename.getAbsolutePath();
			updateProgress(this.currentProgress);
			
			ra = new RandomAccessFile(filename, "r");
			final long longFileLength = ra.length();
			// Note: Later on, this test requires a safe cast to integer.
			if (longFileLength < 0 || longFileLength >= Integer.MAX_VALUE) {
				throw new RuntimeException("Invalid file length.");
			}

			// Now it is safe to cast to integer.
			final int fileLength = (int)longFileLength;

			final SetOfTestDataFiles.HeaderInfo headerInfo;
			// A file shorter than the largest header is treated as headerless: it is verified from
			// offset 0 with the fixed seed 456.
			if (fileLength >= SetOfTestDataFiles.MAX_TEXT_HEADER_SIZE) {
				headerInfo = SetOfTestDataFiles.readAndParseHeader(ra);
				// Only a committed size exactly equal to the file length lets verification go on.
				if (headerInfo.committedSize > fileLength)
				{
					assert false : ErrUtils.assertionFailed();
					throw new RuntimeException("Invalid committed size.");
				}
				if (headerInfo.committedSize < fileLength)
				{
					throw new RuntimeException("The test data is incomplete. Please restart the data creation process to fix this problem.");
				}
				assert headerInfo.textHeaderSize <= SetOfTestDataFiles.MAX_TEXT_HEADER_SIZE : ErrUtils.assertionFailed();
				// Blocks start after the header, but the offsets passed to the generator stay
				// absolute file positions, so header bytes shift where the reference data begins.
				ra.seek(headerInfo.textHeaderSize);

				currentProgress.processedDataSize += headerInfo.textHeaderSize;
				updateProgress(this.currentProgress);
			} else {
				headerInfo = new SetOfTestDataFiles.HeaderInfo();
				headerInfo.seed = 456;
			}
			

			final int fileNumber = SetOfTestDataFiles.parseFileNumber(filename);
			if (fileNumber == -1) {
				throw new RuntimeException("Invalid file number.");
			}
			
			while (true) {
				final long filePos = ra.getFilePointer();
				
				if (filePos >= fileLength) {
					break;
				}

				assert filePos < Integer.MAX_VALUE : ErrUtils.assertionFailed();
				
				if (cancelAndPausePoint()) {
					break;
				}
				
				// The cast is safe because fileLength was checked to be below Integer.MAX_VALUE.
				int bytesLeftInFile = (fileLength - (int)filePos);
				
				/* Note that block size is reduced to 4-byte alignment later on, so
				 * all the data that could be read from a file can always be handled
				 * by testDataGenerator.
				 */
				int byteCountToRead = Math.min(bytesLeftInFile,
						(int)Math.min(readDataBuffer.length,
								Common.calculateMaxBlockSize(this.currentProgress.targetSize)));
				
				// Note: Block size may be changed by this method!
				final int alignedByteCountToRead =
						testDataGenerator.alignDataSize((int)filePos, byteCountToRead);			
				
				// alignDataSize makes each block end on a 4-byte boundary; for example, filePos 10
				// with 100 bytes cuts (110 % 4) = 2 bytes, giving 98 bytes that end at 108, so
				// later blocks start aligned.
				final Future<Void> backgroundGeneratorTask = threadPool.submit(new Callable<Void>() {

					@Override
					public Void call() {
						testDataGenerator.generateData(fileNumber, (int)filePos, headerInfo.seed, alignedByteCountToRead, expectedDataBuffer);
						return null;
					}
					
				});
				
				// A short read still compares correctly: the expected data starts at the same
				// filePos and only bytesRead bytes are checked, and the next loop pass resumes at
				// the advanced file pointer.
				int bytesRead = readOneByteAtATimeForDebuggingPurposes ? ra.read(readDataBuffer, 0, 1) : ra.read(readDataBuffer, 0, alignedByteCountToRead);
				if (bytesRead == -1) {
					throw new RuntimeException("End of file reached unexpectedly.");
				}
				if (bytesRead <= 0)
					throw new RuntimeException("Cannot read from file.");
				
				assert bytesRead == alignedByteCountToRead : ErrUtils.assertionFailed();
				
				// Wait for result of reference data generation.
				backgroundGeneratorTask.get();
				
				// The first differing byte stops verification of all files, because the exception
				// propagates out of the worker.
				for (int i=0; i < bytesRead; ++i) {
					if (readDataBuffer[i] != expectedDataBuffer[i]) {
						throw new RuntimeException("Data verification error.");
					}
				}

				currentProgress.processedDataSize += bytesRead;
				updateProgress(this.currentProgress);
			}
			assert hasBeenCancelled() || (ra.getFilePointer() == fileLength) : ErrUtils.assertionFailed();
		}
		catch (Throwable ex) {
			// Every failure, including an ExecutionException from the generator task, is rethrown
			// with the file name in front.
			throw ErrUtils.asRuntimeException(ex, String.format("Error verifying file \"%s\": ", filename));
		}
		finally {
			if (ra != null) {
				FileUtils.closeRandomAccessFile(filename, ra);
			}
		}
	}

}
