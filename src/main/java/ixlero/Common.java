package ixlero;

public class Common {

	private static final int MAX_BLOCK_SIZE = 1024*1024;

	/**
	 * The largest block read at once: 1 MiB, but never more than targetSize.
	 */
	public static long calculateMaxBlockSize(long targetSize) {
		return Math.min(MAX_BLOCK_SIZE, targetSize);
	}
}
