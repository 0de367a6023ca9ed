package com.altarel.rpplayer.helper;

import java.io.File;

/**
 * Utility class for Path
 *
 */
public final class PathHelper {

	/**
	 * Append the component to the path
	 *
	 * @param path
	 *            the path to append to
	 * @param component
	 *            the path component to append
	 * @return the new path with the added component
	 */
	public static String pathByAppendingPathComponent(final String path, final String component) {
		// Neither argument may be null.
		final int pathLength = path.length();
		final int componentLength = component.length();

		// Sized for the worst case of one inserted separator.
		final StringBuilder builder = new StringBuilder(pathLength + 1 + componentLength);
		builder.append(path);

		// make sure the absolute directories are not added up
		if (pathLength > 0 && path.charAt(pathLength - 1) != '/') {
			// if the component we ad is not an absolute path
			if (componentLength > 0 && component.charAt(0) != '/') {
				builder.append('/');
			}
		}
		builder.append(component);

		return builder.toString();
	}

	/**
	 * Returns "" when there is no slash, and also when the path ends in one.
	 */
	public static String getLastPathSegment(final String path) {
		final int index = path.lastIndexOf('/');
		if (index >= 0)
			return path.substring(index + 1);

		return "";
	}

	/**
	 * A path without a slash is returned whole. "/x" becomes "".
	 */
	public static String stringByDeletingLastPathComponent(final String path) {
		String newPath = path;
		final int index = path.lastIndexOf('/');
		if (index >= 0) {
			newPath = path.substring(0, index);
		}

		return newPath;
	}

	public static String stringByReplacingPathExtension(final String path, final String extension) {
		// first we need to find the path extension is there is one
		final int index = path.lastIndexOf('.');

		String newPath = path;
		// if the extension was found here (not before the last '/')
		if (index > 0 && index > path.lastIndexOf('/')) {
			// replace the extension
			newPath = path.substring(0, index);

			if (extension != null && extension.length() > 0) {
				newPath += "." + extension.toLowerCase();
			}
		}
		// the extension wasn't found
		else {
			// just append the new extension
			if (extension != null && extension.length() > 0) {
				newPath += "." + extension;
			}
		}

		return newPath;
	}

	/**
	 * "/x/song.mp3" gives "song". "a.b/c" gives "c", since that dot sits before the slash.
	 */
	public static String getFilename(final String path) {
		final int indexOfSlash = path.lastIndexOf('/');
		int indexOfPeriod = path.lastIndexOf('.');
		if (indexOfPeriod == -1) {
			indexOfPeriod = path.length();
		}
		if (indexOfPeriod > indexOfSlash) {
			return path.substring(indexOfSlash + 1, indexOfPeriod);
		}
		return path.substring(indexOfSlash + 1);
	}

	public static String getPathExtension(final String path) {
		final int index = path.lastIndexOf('.');

		String extension = "";
		// Uses the same extension rule as stringByReplacingPathExtension. The result is
		// lowercased, and "" means there is no extension.
		if (index > 0 && index > path.lastIndexOf('/')) {
			extension = path.substring(index + 1).toLowerCase();
		}

		return extension;
	}

	public static boolean isPathSubpathOf(final String subpath, final File parentFile) {
		if (parentFile == null || subpath == null) {
			return false;
		}
		return isPathSubpathOf(subpath, parentFile.getAbsolutePath());
	}

	/**
	 * The prefix must be followed by a slash. "/a/b/c" is under "/a/b", while "/a/bc" and "/a/b"
	 * itself are not.
	 */
	public static boolean isPathSubpathOf(final String subpath, final String parent) {
		boolean isSub = false;
		if (subpath != null && subpath.startsWith(parent)) {
			final int len = parent.length();
			if (subpath.length() > len && subpath.charAt(len) == '/') {
				isSub = true;
			}
		}

		return isSub;
	}
}
