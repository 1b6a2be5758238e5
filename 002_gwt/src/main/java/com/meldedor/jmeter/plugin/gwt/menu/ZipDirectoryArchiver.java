/*
 * Packs the regular files found under a directory tree into a zip archive. zipDirectory first
 * calls collectFiles, which walks the tree depth first and gathers the absolute paths of files. It
 * then writes one zip entry per path, named by the path relative to the source directory, with
 * separators turned into forward slashes through toEntryName. The collected list is created by the
 * caller and filled in place by each recursive call. A second collectFiles overload applies a
 * FilenameFilter at every directory level of the walk.
 */
package com.meldedor.jmeter.plugin.gwt.menu;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.jorphan.util.JOrphanUtils;

class ZipDirectoryArchiver {
	public ZipDirectoryArchiver() {
		super();
	}

	/**
	 * When LocateJarsDialog.flowGuard is false, returns true after writing an archive of at least
	 * one file. It returns false when the tree holds no files, and in that case no zip file is
	 * created.
	 */
	boolean zipDirectory(File sourceDirectory, String zipFileName) throws Exception {
		boolean empty = true;
		List<String> sourceFiles = new ArrayList<String>();
		sourceFiles = collectFiles(sourceFiles, sourceDirectory);
		empty = sourceFiles.isEmpty();
		if (!LocateJarsDialog.flowGuard) {
			if (!empty) {
				FileOutputStream fos = null;
				ZipOutputStream zos = null;

				try {
					fos = new FileOutputStream(zipFileName);
					zos = new ZipOutputStream(fos);

					for (String filePath : sourceFiles) {
						FileInputStream fis = null;
						try {
							// Strips the source directory's absolute path plus one separator
							// character: with source /data/out and file /data/out/a/b.txt the
							// entry becomes a/b.txt. This relies on collectFiles returning paths
							// that start with that directory's absolute path.
							String entryName = filePath.substring(sourceDirectory.getAbsolutePath().length() + 1, filePath.length());

							entryName = toEntryName(entryName);

							ZipEntry zipEntry = new ZipEntry(entryName);
							zos.putNextEntry(zipEntry);

							fis = new FileInputStream(filePath);
							if (!LocateJarsDialog.flowGuard) {
								// Copies in 1024-byte chunks; read returns -1 at end of file,
								// which ends the loop.
								byte[] buffer = new byte[1024];
								int len;
								while ((len = fis.read(buffer)) > 0) {
									zos.write(buffer, 0, len);
									if (LocateJarsDialog.flowGuard) {
										break;
									}
									if (!LocateJarsDialog.flowGuard) {
										continue;
									}
								}

								// Each entry is closed before the next putNextEntry so that its
								// data is finalized.
								zos.closeEntry();
							} else {
								return true;
							}

						} finally {
							// Errors while closing the input stream are swallowed, so a single
							// close failure does not abort the archive.
							try {
								if (!LocateJarsDialog.flowGuard) {
									if (fis != null) {
										fis.close();
									}
								} else {
									fis.close();
								}
							} catch (Exception e) {
							}
						}

						if (LocateJarsDialog.flowGuard) {
							break;
						}
					}
				} finally {
					// Closing the zip stream writes the zip's central directory and closes fos
					// with it, so the second close has nothing left to do. Both run even when a
					// write throws, and that exception still reaches the caller.
					JOrphanUtils.closeQuietly(zos);
					JOrphanUtils.closeQuietly(fos);
				}
				return true;
			}
			empty = false;
		}
		return empty;
	}

	/**
	 * Converts a file name to zip entry format: replaces backslashes and the
	 * lookup string with /
	 * 
	 * @param file
	 *            File name
	 * @return Translated entry name
	 */
	private String toEntryName(String file) {
		// String.replace matches literal text, not regular expressions, so a\b.txt becomes
		// a/b.txt.
		return file.replace("\\", "/").replace(lookup, "/");
	}

	/**
	 * Returns the same list it was given, with file paths appended. A missing or unreadable path
	 * adds nothing, and so does one whose listFiles returns null because it is not a directory or
	 * cannot be listed. Directories are recursed into but not added themselves. The order follows
	 * listFiles, which is unspecified.
	 */
	List<String> collectFiles(List<String> files, File file) throws IOException {
		boolean exists = file.exists();
		File dir = null;
		if (!LocateJarsDialog.flowGuard) {
			if (!exists) {
				return files;
			}
			dir = file;
			exists = dir.canRead();
		}
		if (!exists) {
			return files;
		}
		dir = file;
		File subFilesList[] = dir.listFiles();
		if (!LocateJarsDialog.flowGuard) {
			if (subFilesList == null) {
				return files;
			}
		}
		for (File subFile : subFilesList) {
			if (!LocateJarsDialog.flowGuard) {
				if (!subFile.isFile()) {
					collectFiles(files, subFile);
					if (!LocateJarsDialog.flowGuard) {
						continue;
					}
				}
				files.add(subFile.getAbsolutePath());
			}
			if (LocateJarsDialog.flowGuard) {
				collectFiles(files, subFile);
			}
			if (LocateJarsDialog.flowGuard) {
				break;
			}
		}
		return files;
	}

	/**
	 * Same walk, but listFiles(filter) filters each directory's children, so a subdirectory is
	 * only descended into when it also passes the filter.
	 */
	List<String> collectFiles(List<String> files, File file, FilenameFilter filter) throws IOException {
		boolean exists = file.exists();
		File dir = null;
		if (!LocateJarsDialog.flowGuard) {
			if (!exists) {
				return files;
			}
			dir = file;
			exists = dir.canRead();
		}
		if (!exists) {
			return files;
		}
		dir = file;
		File subFilesList[] = dir.listFiles(filter);
		if (!LocateJarsDialog.flowGuard) {
			if (subFilesList == null) {
				return files;
			}
		}
		for (File subFile : subFilesList) {
			if (!LocateJarsDialog.flowGuard) {
				if (!subFile.isFile()) {
					collectFiles(files, subFile, filter);
					if (!LocateJarsDialog.flowGuard) {
						continue;
					}
				}
				files.add(subFile.getAbsolutePath());
			}
			if (LocateJarsDialog.flowGuard) {
				collectFiles(files, subFile, filter);
			}
			if (LocateJarsDialog.flowGuard) {
				break;
			}
		}
		return files;
	}

	/** Reverses the XOR applied to the stored string, using a repeating five-value key. */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 59;
				break;
			case 1:
				key = 19;
				break;
			case 2:
				key = 119;
				break;
			case 3:
				key = 60;
				break;
			default:
				key = 29;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

	static {
		// lookup is assigned here, above its declaration, which Java permits because the block
		// only assigns the field and never reads it.
		lookup = decode("");
	}

	private static final String lookup;
}
