/*
 * Builds, extends, counts and extracts ZIP archives through static methods. Every way of writing
 * an archive ends in the private five-argument zipFiles, which can first copy the entries of an
 * existing archive and then adds each listed file or folder under a name relative to a root
 * folder. Extraction streams each entry into a file under a target folder. The reading helpers
 * find one named entry with getZipEntryInputStream and then count or read its text lines. No state
 * is kept between calls except the default compression level.
 */
package de.renlezo.generalclasses.bl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * a static class to zip or unzip archives
 *
 *
 */
public class EasyZipFile {


	/**
	 * Level 9 (Deflater.BEST_COMPRESSION), used by each overload that takes no compression level;
	 * it favours the smallest output over speed.
	 */
	private static int DEFAULT_COMPRESSION_LEVEL = Deflater.BEST_COMPRESSION;

	public static void zipFolder(File sourceFolder, File destFile) throws Exception {
		zipFolder(sourceFolder, destFile, DEFAULT_COMPRESSION_LEVEL);
	}

	/**
	 * Zips the entries EasyFile lists for sourceFolder into destFile, naming them relative to
	 * sourceFolder itself, so a folder /data holding /data/a.txt yields the entry "a.txt" with no
	 * leading "data/". Both failure paths wrap the cause with context, and a failing write also
	 * deletes destFile inside zipFiles.
	 */
	public static void zipFolder(File sourceFolder, File destFile, int compressionLevel) throws Exception {
		System.out.println("<DB>EasyZipFile.java.zipFolder:sourceFolder = '" + sourceFolder.getAbsolutePath() + ", destFile = '" + destFile.getAbsolutePath() + ", compressionLevel = "
				+ compressionLevel);
		List<File> filesToZip = new ArrayList<File>();
		{
			File[] dir;
			try {
				dir = EasyFile.getAllSubFilesAndFolders(sourceFolder);
			} catch (Exception e) {
				throw new Exception("Could not get sub files and folders of folder '" + sourceFolder + "'", e);
			}
			for (int i = 0; i < dir.length; i++) {
				filesToZip.add(dir[i]);
			}
		}
		try {
			zipFiles(sourceFolder, filesToZip, destFile, compressionLevel);
		} catch (Exception e) {
			throw new Exception("Error during zipping file.", e);
		}
	}

	/**
	 * Zips a single file or folder; src must lie inside rootFolder because its entry name is its
	 * absolute path with the root prefix cut off.
	 */
	public static void zipFile(File rootFolder, File src, File dst, int compressionLevel) throws Exception {
		List<File> filesToZip = new ArrayList<File>();
		filesToZip.add(src);
		zipFiles(rootFolder, filesToZip, dst, compressionLevel);
	}

	public static void zipFile(File rootFolder, File src, File dst) throws Exception {
		zipFile(rootFolder, src, dst, DEFAULT_COMPRESSION_LEVEL);
	}

	public static void zipFiles(File rootFolder, List<File> filesToZip, File destFile) throws Exception {
		zipFiles(rootFolder, filesToZip, destFile, DEFAULT_COMPRESSION_LEVEL);
	}

	/**
	 * Writes a new archive destFileDst holding all entries of destFileSrc followed by
	 * filesToAppend, and leaves destFileSrc as it is. The two must be different files, since
	 * destFileDst is opened for writing, and so truncated, before destFileSrc is read.
	 */
	public static void appendFilesToArchive(File rootFolder, List<File> filesToAppend, File destFileSrc, File destFileDst, int compressionLevel) throws Exception {
		zipFiles(rootFolder, filesToAppend, destFileSrc, destFileDst, compressionLevel);
	}

	public static void zipFiles(File rootFolder, List<File> filesToZip, File destFile, int compressionLevel) throws Exception {
		zipFiles(rootFolder, filesToZip, null, destFile, compressionLevel);
	}

	/**
	 * The entries of archiveToCopy, when it is given, are written first, followed by filesToZip.
	 */
	private static void zipFiles(File rootFolder, List<File> filesToZip, File archiveToCopy, File destFile, int compressionLevel) throws Exception {
		System.out.println("<DB>EasyZipFile.java.zipFiles:1");
		String rootFolderPathString;
		// A null root gives an empty prefix, so the cut below removes only the first character of
		// each absolute path: "/tmp/a.txt" becomes "tmp/a.txt".
		if (rootFolder != null) {
			rootFolderPathString = rootFolder.getAbsolutePath();
		} else {
			rootFolderPathString = "";
		}

		if (destFile.isDirectory()) {
			throw new Exception("The destination file '" + destFile.getAbsolutePath() + "' is a directory.");
		}

		// Only the Deflater levels 0 (stored without compression) to 9 (best) pass, so -1,
		// Deflater.DEFAULT_COMPRESSION, is rejected here. These checks run before destFile is
		// opened, so a bad level leaves an existing file untouched.
		if (compressionLevel < 0) {
			throw new Exception("compressionLevel may not be < 0!");
		}
		if (compressionLevel > 9) {
			throw new Exception("compressionLevel may not be > 9!");
		}

		try {
			System.out.println("<DB>EasyZipFile.java.zipFiles:2");
			ZipOutputStream zipStream;
			try {
				System.out.println("<DB>EasyZipFile.java.zipFiles:creating outputstream: destfile = '" + destFile.getAbsolutePath() + "'");
				// FileOutputStream creates or truncates destFile at this point; from here on, any
				// exception makes the outer catch delete it.
				zipStream = new ZipOutputStream(new FileOutputStream(destFile));
				System.out.println("<DB>EasyZipFile.java.zipFiles:creating outputstream:done");
			} catch (FileNotFoundException e) {
				throw new Exception("Cannot create file '" + destFile.getAbsolutePath() + "'", e);
			}

			System.out.println("<DB>EasyZipFile.java.zipFiles:3");

			try {
				zipStream.setLevel(compressionLevel);
			} catch (IllegalArgumentException e) {
				destFile.delete();
				throw new Exception("Illegal compression level: " + compressionLevel, e);
			}

			// Each copied entry gets a new ZipEntry carrying only the name, so it is recompressed
			// at compressionLevel and keeps none of the source entry's time, comment or extra
			// fields. The inner loop reads until the ZipInputStream reports -1 at the end of the
			// current entry.
			if (archiveToCopy != null) {
				ZipInputStream copyStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(archiveToCopy)));
				byte[] buffer = new byte[1024];
				for (ZipEntry copyEntry = copyStream.getNextEntry(); copyEntry != null; copyEntry = copyStream.getNextEntry()) {
					zipStream.putNextEntry(new ZipEntry(copyEntry.getName()));
					for (int count = copyStream.read(buffer); count != -1; count = copyStream.read(buffer)) {
						zipStream.write(buffer, 0, count);
					}
					zipStream.closeEntry();
				}
				copyStream.close();
			}

			System.out.println("<DB>EasyZipFile.java.zipFiles:entering for-loop");
			for (int fileCount = 0; fileCount < filesToZip.size(); fileCount++) {
				System.out.println("<DB>EasyZipFile.java.zipFiles: accessing (#" + fileCount + ")");
				File currentFile = filesToZip.get(fileCount);
				String currentFilePath = "";
				System.out.println("<DB>EasyZipFile.java.zipFiles:getting path. currentFilePath'" + currentFile.getAbsolutePath() + "' rootFilePathString = '" + rootFolderPathString + "'");
				// The entry name is the absolute path minus the root path and one separator
				// character: root /data and file /data/sub/a.txt give "sub/a.txt". The file must
				// lie under rootFolder; a path shorter than the prefix makes substring throw,
				// which ends the whole archive.
				currentFilePath = currentFile.getAbsolutePath().substring(rootFolderPathString.length() + 1);
				System.out.println("<DB>EasyZipFile.java.zipFiles:zipping file '" + currentFilePath + "' start (#" + fileCount + ")");

				if (currentFile.isFile()) {
					@SuppressWarnings("resource")
					FileInputStream inputStream;
					try {
						inputStream = new FileInputStream(currentFile);
					} catch (FileNotFoundException e) {
						throw new Exception("Cannot find file '" + currentFile.getAbsolutePath() + "'");
					}
					ZipEntry entry = new ZipEntry(currentFilePath);
					zipStream.putNextEntry(entry);
					// Copies in chunks sized by available(), at most 1024 bytes each, and ends the
					// entry once available() returns 0; an empty file gives an empty entry.
					for (;;) {
						int size = inputStream.available();
						if (size == 0) {
							break;
						}
						if (size >= 1024) {
							size = 1024;
						}
						byte[] curBuff = new byte[size];
						inputStream.read(curBuff);
						zipStream.write(curBuff);
					}
					zipStream.closeEntry();
					inputStream.close();
				} else {
					// Anything that is not a regular file is stored as a directory entry. The
					// trailing slash is what makes ZipEntry.isDirectory true when the archive is
					// read back, and the next putNextEntry or finish closes this entry without
					// data.
					currentFilePath += "/";
					ZipEntry entry = new ZipEntry(currentFilePath);
					zipStream.putNextEntry(entry);
				}
			}
			// finish writes the central directory that lists the entries; close then releases the
			// file.
			zipStream.finish();
			zipStream.close();
		} catch (Exception e) {
			// Deletes the half-written archive and rethrows with the cause attached; the checks
			// before the try throw without deleting anything.
			destFile.delete();
			throw new Exception(e);
		}
	}

	/**
	 * Reads the archive sequentially and counts its entries. With ignoreFolders, entries whose
	 * names end in "/" are skipped, so an archive holding "d/" and "d/a.txt" gives 2 without it
	 * and 1 with it. An archive with no entries gives 0.
	 */
	public static int getNumberOfEntries(File zipFileToRead, boolean ignoreFolders) throws Exception {
		int outValue = 0;

		ZipInputStream zipInStream = null;

		@SuppressWarnings("resource")
		FileInputStream fileInStream;
		try {
			fileInStream = new FileInputStream(zipFileToRead);
			zipInStream = new ZipInputStream(new BufferedInputStream(fileInStream));

			ZipEntry zipEntry = null;

			while ((zipEntry = zipInStream.getNextEntry()) != null) {
				if (ignoreFolders) {
					if (zipEntry.isDirectory()) {
						continue;
					}
				}
				outValue++;
			}
			zipInStream.close();
		} finally {
			if (zipInStream != null) {
				zipInStream.close();
			}
		}
		return outValue;
	}

	/**
	 * Checks that zipFileToRead is a regular file, streams it through the InputStream overload and
	 * wraps any failure with both paths; a failure while closing the file is ignored.
	 */
	public static void unzipArchive(File zipFileToRead, File rootFolder) throws Exception {
		if (zipFileToRead.isFile() == false) {
			throw new Exception("'" + zipFileToRead.getAbsolutePath() + "' is not a file.");
		}

		@SuppressWarnings("resource")
		FileInputStream fileInStream = null;
		try {
			fileInStream = new FileInputStream(zipFileToRead);
			unzipArchive(fileInStream, rootFolder);
		} catch (Exception e) {
			throw new Exception("Error while unzipping file '" + zipFileToRead.getAbsolutePath() + "' to '" + rootFolder.getAbsolutePath() + "'", e);
		} finally {
			try {
				fileInStream.close();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Extracts each entry under rootFolder, which is created as needed but must not be an existing
	 * file. File entries get their parent folders made and overwrite any existing file; directory
	 * entries only create folders. Closing zipInStream also closes the caller's stream.
	 */
	public static void unzipArchive(InputStream fileInStream, File rootFolder) throws Exception {
		if (rootFolder.isFile()) {
			throw new Exception("'" + rootFolder.getAbsolutePath() + "' is a file.");
		}
		BufferedOutputStream destStream = null;
		ZipInputStream zipInStream = null;

		try {
			CheckedInputStream checksum = new CheckedInputStream(fileInStream, new Adler32());
			zipInStream = new ZipInputStream(new BufferedInputStream(checksum));
			ZipEntry entry;
			while ((entry = zipInStream.getNextEntry()) != null) {
				int BUFFER = 20 * 1024;
				byte data[] = new byte[BUFFER];

				// Canonical paths resolve ".." and links before the check below. With root /out,
				// the entry "../etc/x" becomes /etc/x and is rejected, and /out2/x is rejected
				// too, because Path.startsWith compares whole name elements, not characters.
				File entryFile = new File(rootFolder, entry.getName());
				// reject entries that would be written outside of the root folder
				if (!entryFile.getCanonicalFile().toPath().startsWith(rootFolder.getCanonicalFile().toPath())) {
					throw new Exception("Entry '" + entry.getName() + "' is outside of '" + rootFolder.getAbsolutePath() + "'");
				}
				boolean isfile = !entry.isDirectory();
				if (isfile) {
					entryFile.getParentFile().mkdirs();
					FileOutputStream fileOutStream = new FileOutputStream(entryFile);
					destStream = new BufferedOutputStream(fileOutStream, BUFFER);
					int count;
					// read on a ZipInputStream returns -1 at the end of the current entry, not of
					// the archive, so this loop copies exactly one entry.
					while ((count = zipInStream.read(data, 0, BUFFER)) != -1) {
						destStream.write(data, 0, count);
					}
					destStream.flush();
					destStream.close();
				} else {
					entryFile.mkdirs();
				}
			}
			zipInStream.close();
		} catch (Exception e) {
			// Cleanup failures are swallowed so that the extraction error is the cause that gets
			// rethrown.
			try {
				destStream.flush();
				destStream.close();
				zipInStream.close();
			} catch (Exception e1) {
			}
			throw new Exception("Error while unzipping stream to '" + rootFolder.getAbsolutePath() + "'", e);
		}
	}

	/**
	 * returns null if the entry is not found in the zip file
	 */
	public static ZipInputStream getZipEntryInputStream(File zipFile, String zipFileZipEntryPath) throws Exception {
		if (zipFile == null) {
			throw new Exception("Parameter file may not be null");
		}
		if (zipFileZipEntryPath == null) {
			throw new Exception("Parameter path may not be null");
		}

		@SuppressWarnings("resource")
		ZipInputStream zipInStream = new ZipInputStream(new FileInputStream(zipFile));
		// Scans entries in archive order and stops at the first whose name equals the path
		// exactly, e.g. "dir/a.txt". The returned stream is positioned at that entry, yields only
		// its bytes and must be closed by the caller.
		ZipEntry zipEntry = zipInStream.getNextEntry();
		while (zipEntry != null) {
			if (zipEntry.getName().equals(zipFileZipEntryPath)) {
				// found
				return zipInStream;
			}
			zipEntry = zipInStream.getNextEntry();
		}
		// not found
		zipInStream.close();
		// The stream is closed before null is returned.
		return null;

	}

	/**
	 * Counts the lines of one entry as readLine sees them, decoding with the platform default
	 * charset: "a\nb\n" gives 2 and an empty entry gives 0. A missing entry is an exception rather
	 * than 0.
	 */
	public static int getNumberOfLines(File zipArchiveFile, String zipFileZipEntryPath) throws Exception {
		ZipInputStream zipInStream = getZipEntryInputStream(zipArchiveFile, zipFileZipEntryPath);
		if (zipInStream == null) {
			throw new Exception("Could not read file path '" + zipFileZipEntryPath + "' in zip file '" + zipArchiveFile.getAbsolutePath() + "'");
		}

		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(zipInStream));
		} catch (Exception e) {
			throw new Exception("Could not open file '" + zipArchiveFile.getAbsolutePath() + "'", e);
		}
		int outValue = 0;
		boolean finished = false;
		try {
			do {
				String line = in.readLine();
				if (line != null) {
					outValue++;
				} else {
					finished = true;
					// Closing the reader also closes the ZipInputStream and the archive file; in
					// is set to null so that neither the catch nor the final check closes it
					// again.
					in.close();
					in = null;
				}
			} while (finished == false);
		} catch (Exception e) {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e1) {
				}
			}
			throw new Exception("Could not read from file '" + zipArchiveFile + "'", e);
		}
		if (in != null) {
			in.close();
		}
		return outValue;
	}

	/**
	 * returns the first line of the zip entry or an empty String if the entry is empty
	 */
	public static String readFirstLineFromFileToString(File zipArchiveFile, String zipFileZipEntryPath) throws Exception {
		if (zipArchiveFile == null) {
			throw new Exception("Parameter path may not be null");
		}
		if (zipFileZipEntryPath == null) {
			throw new Exception("Parameter zipFileZipEntryPath may not be null");
		}

		ZipInputStream zipInStream = getZipEntryInputStream(zipArchiveFile, zipFileZipEntryPath);
		if (zipInStream == null) {
			throw new Exception("Could not read file path '" + zipFileZipEntryPath + "' in zip file '" + zipArchiveFile.getAbsolutePath() + "'");
		}
		BufferedReader in;
		in = new BufferedReader(new InputStreamReader(zipInStream));
		// readLine returns null for an empty entry, which is mapped to "" below, so an empty first
		// line and an empty entry give the same result.
		String outValue = in.readLine();
		in.close();
		if (outValue == null) {
			outValue = "";
		}
		return outValue;
	}

}
