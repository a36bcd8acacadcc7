package ixlero;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.Random;

import myutils.ErrUtils;

public class TestDataGenerator {
	
	/**
	 * Always false here; no method below reads it.
	 */
	final boolean allZeroes = false;
	
	private static final int SRC_DATA_ELEM_SIZE = 4;

	private static final int SRC_DATA_SIZE = (1024*1024);

	private static final int SRC_DATA_ELEM_COUNT = SRC_DATA_SIZE/SRC_DATA_ELEM_SIZE;

	private int[] srcData;

	private byte[] unalignedTestData;

	final private int SELF_TEST_FILENO = 1;
	final private int SELF_TEST_SEED = 456;
	
	/**
	 * Must run before any generate call, since generation reads srcData. The fixed seed makes
	 * srcData identical in every run, so data written in one run can be checked in another.
	 */
	public void init() {
		final int SOME_FIXED_SEED = 123;
		Random gen = new Random(SOME_FIXED_SEED);
		
		final byte[] arrayBuffer = new byte[SRC_DATA_SIZE];
		
		gen.nextBytes(arrayBuffer);
		
		// ByteBuffer is big-endian by default, so each int comes from 4 consecutive random bytes,
		// most significant first.
		ByteBuffer bb = ByteBuffer.wrap(arrayBuffer);
		
		/** view the bytes as 32 bit integers **/
		IntBuffer ib = bb.asIntBuffer();
		
		this.srcData = new int[SRC_DATA_ELEM_COUNT];
		ib.get(this.srcData);
		
		// Scratch word shared by every call of generateDataOfTypeA for partial leading and
		// trailing words, so concurrent calls on one instance overwrite each other's bytes.
		this.unalignedTestData = new byte[SRC_DATA_ELEM_SIZE];
	}
	
	public void generateAlignedDataOfTypeA(int fileNumber, int filePosition, int fileRandomDataSeed,
			int byteCount, int testDataPos, byte[] testData) {
		assert byteCount > 0 : ErrUtils.assertionFailed();
		assert 0 == (filePosition % SRC_DATA_ELEM_SIZE) : ErrUtils.assertionFailed();
		assert 0 == (byteCount % SRC_DATA_ELEM_SIZE) : ErrUtils.assertionFailed();
		
		// Make sure, the random data generation is as fast as possible.
		generateAlignedDataOfTypeAFastImplementation(fileNumber, filePosition, fileRandomDataSeed,
				byteCount, testDataPos, testData);
		
		// Only runs with assertions on: it regenerates the range with the simple implementation
		// and compares, roughly doubling the cost.
		assert compareTypeAResults(fileNumber, filePosition, fileRandomDataSeed,
				byteCount, testDataPos, testData) : ErrUtils.assertionFailed();
	}

	/**
	 * testData is compared from testDataPos on; testData2 starts at 0.
	 */
	private boolean compareTypeAResults(int fileNumber, int filePosition, int fileRandomDataSeed,
			int byteCount, int testDataPos, byte[] testData) {
		byte[] testData2 = new byte[byteCount];
		generateAlignedDataOfTypeASimpleImplementation(fileNumber, filePosition, fileRandomDataSeed,
				byteCount, 0, testData2);
		
		for (int i= 0; i < byteCount; ++i)
		{
			if (testData2[i] != testData[i + testDataPos]) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Each 4-byte element of the file is srcData[elemFp mod N] plus a mix-in from its page (N
	 * elements, 1 MiB of file), the file number and the seed. For example, filePosition 1048580
	 * gives elemFp 262145, page 1, index 1. Sums wrap on int overflow.
	 */
	public void generateAlignedDataOfTypeASimpleImplementation(int fileNumber, int filePosition, int fileRandomDataSeed,
			int byteCount, int testDataPos, byte[] testData) {
		int elemFp = (filePosition/SRC_DATA_ELEM_SIZE);
		int destPos = testDataPos;
		int remainingElemCount = (byteCount/SRC_DATA_ELEM_SIZE);
		
		while (remainingElemCount > 0) {
			int val = this.srcData[(elemFp % SRC_DATA_ELEM_COUNT)];

			int pageNumber = (elemFp / SRC_DATA_ELEM_COUNT);
			
			val = val + pageNumber + this.srcData[(pageNumber % SRC_DATA_ELEM_COUNT)];
			val = val + fileNumber + this.srcData[(fileNumber % SRC_DATA_ELEM_COUNT)];
			val = val + fileRandomDataSeed;
			
			// Bytes are stored big-endian, matching how srcData was built.
			testData[destPos++] = (byte)(val >> 24);
			testData[destPos++] = (byte)(val >> 16);
			testData[destPos++] = (byte)(val >> 8);
			testData[destPos++] = (byte)val;
			
			--remainingElemCount;
			++elemFp;
		}
		
		assert remainingElemCount >= 0 : ErrUtils.assertionFailed();
		assert elemFp == ((filePosition + byteCount)/SRC_DATA_ELEM_SIZE) : ErrUtils.assertionFailed();
	}
	
	/**
	 * A version of {@link #generateAlignedDataOfTypeASimpleImplementation}
	 * that is faster than the simple implementation.
	 * 
	 * It gives the same results as the simple implementation.
	 */
	public void generateAlignedDataOfTypeAFastImplementation(int fileNumber, int filePosition, int fileRandomDataSeed,
			int byteCount, int testDataPos, byte[] testData) {
		int elemFp = (filePosition/SRC_DATA_ELEM_SIZE);
		int destPos = testDataPos;
		int remainingElemCount = (byteCount/SRC_DATA_ELEM_SIZE);
		
		while (remainingElemCount > 0) {
			int pageNumber = (elemFp / SRC_DATA_ELEM_COUNT);
			
			int posInPage = (elemFp % SRC_DATA_ELEM_COUNT);

			// Always in 1..N. For example, posInPage 262140 leaves 4 elements before the next
			// page.
			int remainingPageElemCount = SRC_DATA_ELEM_COUNT - posInPage;
			
			assert remainingPageElemCount > 0 && remainingPageElemCount <= SRC_DATA_ELEM_COUNT : ErrUtils.assertionFailed();
			
			int elemCount = Math.min(remainingElemCount, remainingPageElemCount);
			
			int mixInValue =
					  (pageNumber + this.srcData[(pageNumber % SRC_DATA_ELEM_COUNT)])
					+ (fileNumber + this.srcData[(fileNumber % SRC_DATA_ELEM_COUNT)])
					+ fileRandomDataSeed;			
			int i = 0;
			
			while (i < elemCount) {
				int val = this.srcData[posInPage];
	
				val = val + mixInValue;
				
				testData[destPos++] = (byte)(val >> 24);
				testData[destPos++] = (byte)(val >> 16);
				testData[destPos++] = (byte)(val >> 8);
				testData[destPos++] = (byte)val;
				
				++i;
				++posInPage;
				
				assert (elemFp + i - 1)/SRC_DATA_ELEM_COUNT == pageNumber : ErrUtils.assertionFailed();
			}
			
			elemFp += elemCount;
			remainingElemCount -= elemCount;
		}
		
		assert remainingElemCount >= 0 : ErrUtils.assertionFailed();
		assert elemFp == ((filePosition + byteCount)/SRC_DATA_ELEM_SIZE) : ErrUtils.assertionFailed();
	}

	/**
	 * Shortens blockSize so filePos + result is a multiple of 4. For example, filePos 10 and
	 * blockSize 100 give 98, ending at 108. If cutting would leave nothing (filePos 1, blockSize 2
	 * gives -1), the original size is returned unaligned.
	 */
	public int alignDataSize(int filePos, int blockSize) {
		assert blockSize > 0 : ErrUtils.assertionFailed();
		/* Adjust block size to align file pos + block size to a multiple
		 * of 4. This will make optimized data generation possible.
		 * 
		 * As one side effect, all positions in the file will be 4-byte aligned, too.
		 */
		int amountToCut = (filePos + blockSize) % SRC_DATA_ELEM_SIZE;
		/* Cut block size to the next 4-byte aligned block size.
		 * Note: Block size may be CHANGED by this method!
		 */
		final int alignedBlockSize =
				blockSize - amountToCut;
		if (alignedBlockSize <= 0)
		{
			// Block is too small to be cut; keep the unaligned block size.
			return blockSize;
		}
		
		assert 0 == ((filePos + alignedBlockSize) % SRC_DATA_ELEM_SIZE) : ErrUtils.assertionFailed();
		
		blockSize = alignedBlockSize;
		assert blockSize > 0 : ErrUtils.assertionFailed();

		return blockSize;
	}

	/**
	 * Writes byteCount bytes from index 0 of testData. Unaligned head and tail bytes are cut out
	 * of whole generated words.
	 */
	public void generateDataOfTypeA(int fileNumber, int filePosition, int fileRandomDataSeed,
			int byteCount, byte[] testData) {
		
		assert byteCount > 0 : ErrUtils.assertionFailed();
		
		int fPos = filePosition;
		int restCount = byteCount;
		int destPos = 0;
		
		{
			/*
			 * Generate the rest of the first 4-byte aligned block
			 * worth of data.
			 */
			int unalignedLeadingByteCount = (fPos % SRC_DATA_ELEM_SIZE); 
			
			// For example, fPos 6 gives 2, so the word at 4 is generated and its bytes 2 and 3 are
			// copied, or fewer if restCount is smaller.
			if (0 != unalignedLeadingByteCount) {
				generateAlignedDataOfTypeA(fileNumber, (fPos - unalignedLeadingByteCount),
						fileRandomDataSeed, SRC_DATA_ELEM_SIZE, 0, this.unalignedTestData);

				int copyCount = Math.min(SRC_DATA_ELEM_SIZE - unalignedLeadingByteCount,
						restCount);
				
				assert copyCount > 0 && copyCount < SRC_DATA_ELEM_SIZE : ErrUtils.assertionFailed();
				
				/* Copy rest destination data, but not more than the requested
				 * number of bytes.
				 */
				for (int i=0; i < copyCount; ++i) {
					testData[destPos++] = this.unalignedTestData[unalignedLeadingByteCount + i];
				}

				fPos += copyCount;
				restCount -= copyCount;
			}
		}			

		// If data remains, the position must now be 4-byte aligned.
		if (restCount > 0) {
			assert 0 == (fPos % SRC_DATA_ELEM_SIZE) : ErrUtils.assertionFailed();
		}
		
		// Write the data that is 4-byte aligned.
		int restAlignedCount = ((restCount / SRC_DATA_ELEM_SIZE) * SRC_DATA_ELEM_SIZE);
		
		if (restAlignedCount > 0) {
			generateAlignedDataOfTypeA(fileNumber, fPos,
					fileRandomDataSeed, restAlignedCount,
					destPos, testData);

			destPos += restAlignedCount;
			fPos += restAlignedCount;
			restCount -= restAlignedCount;
			
			assert 0 == (fPos % SRC_DATA_ELEM_SIZE) : ErrUtils.assertionFailed();
			assert restCount < SRC_DATA_ELEM_SIZE : ErrUtils.assertionFailed();
		}
		
		// Write the rest of the data that is not 4-byte aligned.
		if (restCount > 0) {
			assert restCount > 0 && restCount < SRC_DATA_ELEM_SIZE : ErrUtils.assertionFailed();
			
			// The trailing partial word starts at an aligned fPos, so its first restCount bytes
			// are the ones wanted.
			generateAlignedDataOfTypeA(fileNumber, fPos,
					fileRandomDataSeed, SRC_DATA_ELEM_SIZE,
					0, this.unalignedTestData);

			for (int i=0; i < restCount; ++i) {
				testData[destPos++] = this.unalignedTestData[i];
			}
			fPos += restCount;
		}
		
		assert fPos == (filePosition + byteCount) : ErrUtils.assertionFailed();
		assert destPos == byteCount : ErrUtils.assertionFailed();
	}

	public void generateData(int fileNumber, int filePosition, int fileRandomDataSeed,
			int byteCount, byte[] buffer) {
		
		generateDataOfTypeA(fileNumber, filePosition, fileRandomDataSeed,
				byteCount, buffer);
	}
	
	/**
	 * Throws even when assertions are off.
	 */
	private void verify(byte[] expectedData, int startPos, int len) {
		byte[] buff = new byte[len];
		generateData(SELF_TEST_FILENO, startPos, SELF_TEST_SEED, len, buff);
		byte[] expectedPiece = Arrays.copyOfRange(expectedData, startPos, startPos + len);
		if (!Arrays.equals(buff, expectedPiece)) {
			assert false : ErrUtils.assertionFailed();
			throw new RuntimeException("Self-test failed.");
		}
		
	}
	
	public void selfTest() {
		// 3 MiB spans page boundaries at 1 MiB and 2 MiB.
		final int DATA_SIZE = 3*SRC_DATA_SIZE; // Must be divisible by 4.
		byte[] buffer = new byte[DATA_SIZE];
		generateData(SELF_TEST_FILENO, 0, SELF_TEST_SEED, DATA_SIZE, buffer);

		final int[] startPositions = { 0, SRC_DATA_SIZE, 2*SRC_DATA_SIZE };

		for (int i=0; i < startPositions.length; ++i) {
			// Starts within 8 bytes of each page boundary cover every alignment and page
			// crossings; negative starts near 0 are skipped.
			for (int startDelta=-8; startDelta <= 8; startDelta++) {
				int start = startDelta + startPositions[i];
				
				if (start >= 0) {
					// Test always compares all data from the current position to the end.
					verify(buffer, start, DATA_SIZE - start);
					
					// Test shorter pieces of data.
					for (int len=1; len <= 12; len++) {
						verify(buffer, start, len);
						// This length also ends the piece short of the buffer end by 1 to 12
						// bytes, testing unaligned tails.
						verify(buffer, start, (DATA_SIZE - start) - len);
					}
				}
			}
		}		
	}
}
