/*
 * Small replacement written for this project for the kbeanie image chooser (not served by any
 * package registry): the files of a chosen picture, its copy and its two thumbnails. Without
 * thumbnails the thumbnail paths are the copy's own.
 */
package com.kbeanie.imagechooser.api;

public class ChosenImage {

	private final String filePathOriginal;
	private final String fileThumbnail;
	private final String fileThumbnailSmall;

	ChosenImage(String filePathOriginal, String fileThumbnail, String fileThumbnailSmall) {
		this.filePathOriginal = filePathOriginal;
		this.fileThumbnail = fileThumbnail;
		this.fileThumbnailSmall = fileThumbnailSmall;
	}

	public String getFilePathOriginal() {
		return filePathOriginal;
	}

	public String getFileThumbnail() {
		return fileThumbnail;
	}

	public String getFileThumbnailSmall() {
		return fileThumbnailSmall;
	}
}
