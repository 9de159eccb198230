/*
 * Extracts a zip archive into a folder by reading its entries one after another from a single
 * stream. Each entry's name is resolved against the destination folder.
 */
package it.zenbevel.immergas.core;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzips every entry of a zip file into a destination folder, creating the folders the entries
 * need. Errors are only logged.
 */
public class Decompress
{
	private static final String TAG = Decompress.class.getSimpleName();

	private final String mZipFile;
	private final String mDestDir;

	public Decompress(String zipFile, String destDir)
	{
		mZipFile = zipFile;
		mDestDir = destDir;
	}

	public void unzip()
	{
		// One 8 KB buffer is reused for all entries. read returns -1 at the end of the current
		// entry, so each inner loop copies exactly one entry.
		byte[] buffer = new byte[8192];

		try (ZipInputStream zin = new ZipInputStream(new FileInputStream(mZipFile)))
		{
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null)
			{
				File file = new File(mDestDir, entry.getName());

				if (entry.isDirectory())
				{
					file.mkdirs();
				}
				else
				{
					// Parent folders are made first, because a file entry may arrive without a
					// directory entry of its own.
					file.getParentFile().mkdirs();

					try (FileOutputStream out = new FileOutputStream(file))
					{
						int count;
						while ((count = zin.read(buffer)) != -1)
							out.write(buffer, 0, count);
					}
				}

				zin.closeEntry();
			}
		}
		catch (IOException e)
		{
			Log.e(TAG, "Unzip failed: " + mZipFile, e);
		}
	}
}
