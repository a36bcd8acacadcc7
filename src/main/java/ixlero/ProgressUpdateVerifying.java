/*
 * Progress of a verify run: bytes verified, bytes in all, current file.
 */
package ixlero;

import myutils.WorkerThreadBase.ProgressUpdateBase;

public class ProgressUpdateVerifying extends ProgressUpdateBase {
	public long targetSize;
	public long processedDataSize;
	public String currentFilename;
}
