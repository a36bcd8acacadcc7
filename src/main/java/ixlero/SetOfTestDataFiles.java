package ixlero;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * The test data files of one folder, named testdata-<N>.bin with N = 1, 2, 3 ...
 */
public class SetOfTestDataFiles {

	private static final Pattern FILE_NUMBER_PATTERN = Pattern.compile("testdata-([1-9][0-9]*)\\.bin");

	static final int MAX_TEXT_HEADER_SIZE = 400;

	private static final Pattern HEADER_PATTERN = Pattern.compile("seed=(-?[0-9]+)\ncommittedSize=([0-9]+)\n\n");

	public static class HeaderInfo {
		public int seed;
		public long committedSize;
		public int textHeaderSize;
	}

	/** In number order. */
	public final List<File> allFilenames = new ArrayList<File>();

	/** The highest-numbered file, the same instance as in allFilenames. */
	public File lastFilename;

	public long totalRealSize = 0;

	/**
	 * Returns -1 where the name is not testdata-<N>.bin with a positive decimal N.
	 */
	public static int parseFileNumber(File filename) {
		Matcher m = FILE_NUMBER_PATTERN.matcher(filename.getName());
		try {
			return m.matches() ? Integer.parseInt(m.group(1)) : -1;
		}
		catch (NumberFormatException ex) {
			return -1;
		}
	}

	/**
	 * Collects the folder's files named testdata-*.bin. With requireAllFiles, a gap in the
	 * numbers 1..N throws.
	 */
	public void discoverExistingFiles(File folder, boolean requireAllFiles) {
		File[] found = folder.listFiles((f) -> f.isFile() && f.getName().startsWith("testdata-") && f.getName().endsWith(".bin"));
		if (found == null) {
			throw new RuntimeException(String.format("Cannot list the files of \"%s\".", folder.getAbsolutePath()));
		}
		Arrays.sort(found, Comparator.comparingInt(SetOfTestDataFiles::parseFileNumber));
		
		int expectedFileNumber = 1;
		for (File f : found) {
			// Files with no valid number are kept, sorted first, for the verifier to refuse.
			final int fileNumber = parseFileNumber(f);
			if (fileNumber != -1) {
				if (requireAllFiles && fileNumber != expectedFileNumber) {
					throw new RuntimeException(String.format("Test data file \"%s\" is missing.",
							new File(folder, "testdata-" + expectedFileNumber + ".bin").getAbsolutePath()));
				}
				++expectedFileNumber;
			}
			this.allFilenames.add(f);
			this.totalRealSize += f.length();
			this.lastFilename = f;
		}
	}

	public boolean isClean() {
		return this.allFilenames.isEmpty();
	}

	/**
	 * Reads the text header from the start of a file of at least 400 bytes.
	 */
	public static HeaderInfo readAndParseHeader(RandomAccessFile ra) throws IOException {
		byte[] header = new byte[MAX_TEXT_HEADER_SIZE];
		ra.seek(0);
		ra.readFully(header);
		Matcher m = HEADER_PATTERN.matcher(new String(header, StandardCharsets.ISO_8859_1));
		try {
			if (m.lookingAt()) {
				HeaderInfo headerInfo = new HeaderInfo();
				headerInfo.seed = Integer.parseInt(m.group(1));
				headerInfo.committedSize = Long.parseLong(m.group(2));
				headerInfo.textHeaderSize = m.end();
				return headerInfo;
			}
		}
		catch (NumberFormatException ex) {
			// A number out of range is reported like any other header that does not parse.
		}
		throw new RuntimeException("The test data header is invalid.");
	}
}
