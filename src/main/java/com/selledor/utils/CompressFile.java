/*
 * Extracts every entry of a zip archive under a target directory, reached through a lazily created
 * shared instance. Each entry's canonical path is checked against the target's before anything is
 * written, and directories are created as they are met.
 */
package com.selledor.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 解压缩更新包（CheckLibrary）。
 */
public class CompressFile {

	private static CompressFile instance = null;

	/**
	 * Synchronized so concurrent first calls create only one instance.
	 */
	public synchronized static CompressFile getInstance() {
		if (instance == null)
			instance = new CompressFile();
		return instance;
	}

	/**
	 * 把 zip 文件解压到目标目录，覆盖原有文件
	 */
	public void unzip(String zipFileName, String targetPath) throws Exception {
		File target = new File(targetPath);
		String targetCanon = target.getCanonicalPath();
		ZipFile zip = new ZipFile(zipFileName);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File f = new File(target, entry.getName());
				String fCanon = f.getCanonicalPath();
				// An entry whose canonical path is neither the target nor below it, such as a name
				// starting with ../, stops the whole extraction with an exception; files already
				// written stay.
				if (!fCanon.equals(targetCanon) && !fCanon.startsWith(targetCanon + File.separator)) {
					throw new Exception("Invalid zip entry: " + entry.getName());
				}
				if (entry.isDirectory()) {
					f.mkdirs();
					continue;
				}
				// Parent directories are created because an archive need not list a directory
				// entry before its files.
				f.getParentFile().mkdirs();
				InputStream in = zip.getInputStream(entry);
				// Existing files at the same path are overwritten.
				OutputStream out = new FileOutputStream(f);
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
				out.close();
				in.close();
			}
		} finally {
			zip.close();
		}
	}
}
