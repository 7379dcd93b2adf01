/*
 * Small replacement written for this project for the kbeanie image chooser (not served by any
 * package registry): file name helpers.
 */
package com.kbeanie.imagechooser.api;

public final class FileUtils {

	private FileUtils() {
	}

	/**
	 * The text after the last '.' of the last path segment, without the dot ("pdf" for
	 * "http://host/files/paper.pdf"); null when that segment has no '.' or the path is null.
	 */
	public static String getFileExtension(String path) {
		if (path == null)
			return null;
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		if (dot < 0 || dot == name.length() - 1)
			return null;
		return name.substring(dot + 1);
	}
}
