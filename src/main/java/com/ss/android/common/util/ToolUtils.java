/*
 * Recursively empties a directory tree of files while keeping folders and named files.
 */
package com.ss.android.common.util;

import java.io.File;
import java.util.List;

public class ToolUtils {

    /**
     * Deletes every file below dir except those whose name is in reserves; folders stay.
     */
    public static void clearDir(String dir, List<String> reserves) {
        File[] files = new File(dir).listFiles();
        // listFiles gives null when dir is not a readable directory, which ends the call quietly.
        if (files == null)
            return;
        for (File f : files) {
            if (f.isDirectory())
                clearDir(f.getPath(), reserves);
            else if (reserves == null || !reserves.contains(f.getName()))
                f.delete();
        }
    }
}
