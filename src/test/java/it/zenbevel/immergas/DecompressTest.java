/*
 * Builds a zip with a file at the root, nested files with and without a directory entry for their
 * folders, and an empty directory entry. It then checks that Decompress.unzip recreates each of
 * them under a destination folder that does not exist yet.
 */
package it.zenbevel.immergas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import it.zenbevel.immergas.core.Decompress;

public class DecompressTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void unzipsNestedFoldersWithOrWithoutTheirOwnEntries() throws Exception
	{
		File zip = temp.newFile("pkg.zip");
		// Holds 20000 bytes, each the low byte of its index, so a lost or reordered chunk changes
		// the content.
		byte[] big = new byte[20000];
		for (int i = 0; i < big.length; i++)
			big[i] = (byte) i;
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			out.putNextEntry(new ZipEntry("SE_DOC.pdf"));
			out.write("%PDF-1.4".getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("img/"));
			out.putNextEntry(new ZipEntry("img/page1.png"));
			out.write(big);
			out.putNextEntry(new ZipEntry("a/b/c.json"));
			out.write("{}".getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("empty/"));
		}

		File dest = new File(temp.getRoot(), "docs/DOC");
		// The destination is passed as a path string with a trailing slash added.
		new Decompress(zip.getPath(), dest.getPath() + "/").unzip();

		assertEquals("%PDF-1.4", Files.readString(new File(dest, "SE_DOC.pdf").toPath()));
		assertTrue("more than one buffer", java.util.Arrays.equals(big, Files.readAllBytes(new File(dest, "img/page1.png").toPath())));
		assertEquals("{}", Files.readString(new File(dest, "a/b/c.json").toPath()));
		assertTrue(new File(dest, "empty").isDirectory());
	}
}
