/*
 * Closes a RandomAccessFile, turning a failing close into a RuntimeException that names the file
 * and keeps the cause.
 */
package myutils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileUtils {

	public static void closeRandomAccessFile(File filename, RandomAccessFile ra) {
		try {
			ra.close();
		}
		catch (IOException ex) {
			throw new RuntimeException(String.format("Cannot close file \"%s\".", filename), ex);
		}
	}
}
