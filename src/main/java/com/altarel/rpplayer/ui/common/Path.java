package com.altarel.rpplayer.ui.common;

import java.io.File;

/**
 * Additional file/path utilities.
 *
 */
public final class Path {

    /**
     * Returns a new path created by appending a path component to the
     * specified path.
     *
     * @param oldPath The old path.
     * @param newComponent The appended component.
     * @return The new path.
     */
    public static String pathByAppendingPathComponent(String oldPath, String newComponent) {
        // Both arguments must be non-null. A slash is added only when neither side already has one
        // at the join and both are non-empty: "a" + "b" gives "a/b".
        int oldPathLen = oldPath.length();
        int newComponentLen = newComponent.length();
        StringBuilder newPathBuilder = new StringBuilder(oldPathLen + 1 + newComponentLen);
        newPathBuilder.append(oldPath);
        if (oldPathLen > 0 &&
                oldPath.charAt(oldPathLen - 1) != '/' &&
                newComponentLen > 0 &&
                newComponent.charAt(0) != '/') {
            newPathBuilder.append('/');
        }
        newPathBuilder.append(newComponent);
        return newPathBuilder.toString();
    }

    /**
     * Returns the last path component of the specified path.
     *
     * @param path The old path.
     * @return The last path component.
     */
    public static String getLastPathSegment(String path) {
        int slashIndex = path.lastIndexOf('/');
        // Returns an empty string when the path has no slash at all, not the path itself.
        return slashIndex >= 0 ? path.substring(slashIndex + 1) : "";
    }

    /**
     * Returns the path with the last path component removed.
     *
     * @param path The old path.
     * @return The new path.
     */
    public static String stringByDeletingLastPathComponent(String path) {
        int slashIndex = path.lastIndexOf('/');
        return slashIndex >= 0 ? path.substring(0, slashIndex) : path;
    }

    /**
     * Returns a new path created by replacing the path extension with
     * the specified path extension.
     *
     * @param path The old path.
     * @param newExtension The new path extension.
     * @return The new path.
     */
    public static String stringByReplacingPathExtension(String path, String newExtension) {
        int dotIndex = path.lastIndexOf('.');
        // A dot at index 0 or inside a directory name does not count as an extension. Only a
        // replaced extension is lowercased; an appended one keeps its case.
        if (dotIndex > 0 && dotIndex > path.lastIndexOf('/')) {
            path = path.substring(0, dotIndex);
            if (newExtension != null && newExtension.length() > 0) {
                path += ".";
                path += newExtension.toLowerCase();
            }
        } else {
            if (newExtension != null && newExtension.length() > 0) {
                path += ".";
                path += newExtension;
            }
        }
        return path;
    }

    /**
     * Returns the filename of the specified path.
     *
     * @param path The old path.
     * @return The filename.
     */
    public static String getFilename(String path) {
        int slashIndex = path.lastIndexOf('/');
        int dotIndex = path.lastIndexOf('.');
        if (dotIndex == -1) {
            dotIndex = path.length();
        }
        // "dir/file.mp4" gives "file". For "a.b/c" the dot comes before the slash, so it gives
        // "c".
        return dotIndex > slashIndex ? path.substring(slashIndex + 1, dotIndex) : path.substring(slashIndex + 1);
    }

    /**
     * Returns the lowercase path extension of the specified path.
     *
     * @param path The old path.
     * @return The lowercase path extension.
     */
    public static String getPathExtension(String path) {
        int dotIndex = path.lastIndexOf('.');
        if (dotIndex > 0 && dotIndex > path.lastIndexOf('/')) {
            return path.substring(dotIndex + 1).toLowerCase();
        }
        return "";
    }

    /**
     * Indicates whether the preferred path is a subpath of the candidate path.
     *
     * @param preferredSubpath The path.
     * @param candidatePath The candidate file path.
     * @return <code>true</code> if folder is a subfolder of parent, and
     * <code>false</code> otherwise.
     */
    public static boolean isPathSubpathOf(String preferredSubpath, File candidatePath) {
        return (preferredSubpath != null && candidatePath != null) ?
                Path.isPathSubpathOf(preferredSubpath, candidatePath.getAbsolutePath()) : false;
    }

    /**
     * Indicates whether the preferred path is a subpath of the candidate path.
     *
     * @param preferredSubpath The path.
     * @param candidatePath The candidate file path.
     * @return <code>true</code> if folder is a subfolder of parent, and
     * <code>false</code> otherwise.
     */
    public static boolean isPathSubpathOf(String preferredSubpath, String candidatePath) {
        // True only for a strict descendant: "/a/b" is under "/a", but "/a" is not under itself
        // and "/ab" is not under "/a". A null candidatePath throws.
        if (preferredSubpath != null && preferredSubpath.startsWith(candidatePath)) {
            int pathLen = candidatePath.length();
            if (preferredSubpath.length() > pathLen && preferredSubpath.charAt(pathLen) == '/') {
                return true;
            }
        }
        return false;
    }
}
