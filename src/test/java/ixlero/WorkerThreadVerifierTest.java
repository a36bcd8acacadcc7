/*
 * Checks WorkerThreadVerifier against test data files written into a fresh temporary folder for
 * each test. Each run starts the worker and blocks in waitForResult, so a failure in the worker's
 * thread reaches the test as a thrown RuntimeException, whose message is matched in part. Files
 * are built with the same generator and the header format that HEADER_PATTERN parses.
 */
package ixlero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WorkerThreadVerifierTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final TestDataGenerator testDataGenerator = new TestDataGenerator();

	@Before
	public void initGenerator() {
		this.testDataGenerator.init();
	}

	/**
	 * Writes testdata-<fileNumber>.bin in the README's format: a header from 400 bytes on,
	 * else no header and seed 456.
	 */
	private void writeTestDataFile(int fileNumber, int length, int seed, long committedSize) throws IOException {
		byte[] header = new byte[0];
		// A header is written only where the file holds the 400 bytes that readAndParseHeader
		// reads.
		if (length >= SetOfTestDataFiles.MAX_TEXT_HEADER_SIZE) {
			header = String.format("seed=%d\ncommittedSize=%d\n\n", seed, committedSize).getBytes(StandardCharsets.ISO_8859_1);
		}
		else {
			seed = 456;
		}
		// The data fills what the header leaves, so the file is exactly length bytes long.
		byte[] data = new byte[length - header.length];
		this.testDataGenerator.generateData(fileNumber, header.length, seed, data.length, data);
		try (FileOutputStream out = new FileOutputStream(new File(this.folder.getRoot(), "testdata-" + fileNumber + ".bin"))) {
			out.write(header);
			out.write(data);
		}
	}

	private void writeGoodSet() throws IOException {
		writeTestDataFile(1, 100, 0, 0);
		// Its header is 30 bytes long, not a multiple of 4.
		writeTestDataFile(2, 1572867, 7, 1572867);
		// A negative seed covers the optional minus sign of HEADER_PATTERN.
		writeTestDataFile(3, 1000, -5, 1000);
	}

	private ProgressUpdateVerifying verify(boolean cancelFirst) throws InterruptedException {
		WorkerThreadVerifier verifier = new WorkerThreadVerifier(this.folder.getRoot(), this.testDataGenerator);
		// Cancelling before start sets the flag ahead of any work, so cancelStopsEarly expects
		// fewer bytes than the target.
		if (cancelFirst) {
			verifier.cancel();
		}
		verifier.start();
		return (ProgressUpdateVerifying)verifier.waitForResult();
	}

	private void assertVerifyFails(String expectedMessagePart) {
		// The message also carries the file's absolute path, so only a part is matched.
		RuntimeException ex = assertThrows(RuntimeException.class, () -> verify(false));
		assertTrue(ex.getMessage(), ex.getMessage().contains(expectedMessagePart));
	}

	@Test
	public void goodSetVerifiesEveryByte() throws Exception {
		writeGoodSet();
		ProgressUpdateVerifying result = verify(false);
		// targetSize counts whole files, headers included: 100 + 1572867 + 1000 = 1573967.
		assertEquals(100 + 1572867 + 1000, result.targetSize);
		assertEquals(result.targetSize, result.processedDataSize);
	}

	@Test
	public void changedByteNamesItsFile() throws Exception {
		writeGoodSet();
		try (RandomAccessFile ra = new RandomAccessFile(new File(this.folder.getRoot(), "testdata-2.bin"), "rw")) {
			// This changes a data byte of file 2 past its first 1048576 bytes; the failure must
			// name that file.
			ra.seek(1200001);
			ra.write(ra.read() ^ 1);
		}
		assertVerifyFails("testdata-2.bin\": Data verification error.");
	}

	@Test
	public void committedSizeBelowLengthIsIncomplete() throws Exception {
		// The header claims 4999 committed bytes for a 5000-byte file.
		writeTestDataFile(1, 5000, 3, 4999);
		assertVerifyFails("The test data is incomplete.");
	}

	@Test
	public void refusesWhatIsNoCompleteTestData() throws Exception {
		File missing = new File(this.folder.getRoot(), "missing");
		// A missing folder fails in the constructor, before any thread starts.
		RuntimeException ex = assertThrows(RuntimeException.class, () -> new WorkerThreadVerifier(missing, this.testDataGenerator));
		assertTrue(ex.getMessage(), ex.getMessage().endsWith("missing\" not found."));

		assertVerifyFails("There is no test data to verify.");
		
		// Numbering must start at 1, so with only file 2 the gap is reported at testdata-1.bin.
		writeTestDataFile(2, 100, 0, 0);
		assertVerifyFails("testdata-1.bin\" is missing.");
		
		writeTestDataFile(1, 100, 0, 0);
		// testdata-x.bin has no valid number: parseFileNumber gives -1, the file is sorted first
		// and kept, and verify refuses it.
		new File(this.folder.getRoot(), "testdata-2.bin").renameTo(new File(this.folder.getRoot(), "testdata-x.bin"));
		assertVerifyFails("testdata-x.bin\": Invalid file number.");
		
		new File(this.folder.getRoot(), "testdata-x.bin").delete();
		writeTestDataFile(2, 1000, 3, 1000);
		try (RandomAccessFile ra = new RandomAccessFile(new File(this.folder.getRoot(), "testdata-2.bin"), "rw")) {
			// Writing at offset 0 replaces the first character of "seed=", so the header no longer
			// matches.
			ra.write('x');
		}
		assertVerifyFails("testdata-2.bin\": The test data header is invalid.");
	}

	@Test
	public void cancelStopsEarly() throws Exception {
		writeGoodSet();
		ProgressUpdateVerifying result = verify(true);
		assertTrue(result.processedDataSize < result.targetSize);
	}
}
