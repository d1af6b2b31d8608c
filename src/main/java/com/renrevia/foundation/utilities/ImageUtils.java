package com.renrevia.foundation.utilities;

import java.net.URLConnection;

public class ImageUtils {

	private ImageUtils() {
	}

	/** True when the file name is one of an image (by its extension). */
	public static boolean isFileImage(String fileName) {
		if (fileName == null) {
			return false;
		}
		String type = URLConnection.guessContentTypeFromName(fileName.trim().toLowerCase());
		return type != null && type.startsWith("image/");
	}
}
