package com.allero.privatebrowser.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Get information about disk storage.
 */
public class DiskUtils
{

	/**
	 * Results divide by this and truncate, so 1572864 bytes reports as 1.
	 */
	private static final long MEGA_BYTE = 1024L * 1024L;
	private static final int TEMP_DIR_ATTEMPTS = 10000;

	/**
	 * check amount of used space on primary possibly external disk
	 *
	 * @return in MBs
	 */
	public static int busySpace(boolean external)
	{
		StatFs stat = getStats(external);
		// Both factors are widened to long before multiplying, so large block counts cannot
		// overflow int. The value is total bytes, not one block.
		long totalSpaceInBytes = (long) stat.getBlockSize() * (long) stat.getBlockCount();
		long freeSpaceInBytes = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();

		// Used space is total minus blocks available to apps, so reserved blocks count as used.
		return (int) ((totalSpaceInBytes - freeSpaceInBytes) / MEGA_BYTE);
	}

	/**
	 * Create a directory in the specified location with a name based on the current time. The directory will be automatically created; the caller does not have to create the directory.
	 *
	 * @param baseDir location to create the directory
	 * @return File object that represents the directory that has been created. Call {@link File#delete()} on the directory when the directory can be deleted.
	 */
	public static File createTempDir(File baseDir)
	{
		// Candidate names are millis-0, millis-1 and so on. mkdir returns false for an existing
		// name, so the counter steps past collisions and throws after 10000 tries.
		String baseName = System.currentTimeMillis() + "-";

		for (int counter = 0; counter < TEMP_DIR_ATTEMPTS; counter++)
		{
			File tempDir = new File(baseDir, baseName + counter);
			if (tempDir.mkdir())
			{
				return tempDir;
			}

		}
		throw new IllegalStateException("Failed to create directory within " + TEMP_DIR_ATTEMPTS + " attempts (tried " + baseName + "0 to " + baseName + (TEMP_DIR_ATTEMPTS - 1) + ')');

	}

	/**
	 * check amount of available space on primary possibly external disk
	 *
	 * @return in MBs
	 */
	public static int freeSpace(boolean external)
	{
		StatFs stat = getStats(external);
		long freeSpaceInBytes = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();

		return (int) ((freeSpaceInBytes) / MEGA_BYTE);
	}

	private static StatFs getStats(boolean external)
	{
		// With false, the system root directory is measured, not the app data partition.
		String path = external ? Environment.getExternalStorageDirectory().getAbsolutePath() : Environment.getRootDirectory().getAbsolutePath();
		return new StatFs(path);
	}

	/**
	 * check device total disk space on primary possibly external disk
	 *
	 * @return in MBs
	 */
	public static int totalSpace(boolean external)
	{
		StatFs stat = getStats(external);
		return (int) (((long) stat.getBlockCount() * (long) stat.getBlockSize()) / MEGA_BYTE);
	}

}
