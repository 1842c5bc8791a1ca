/*
 * Deletes a file, giving false for null, a missing file or a failed delete.
 */
package com.weltetia.sdk.jdcrashreport.util;

import java.io.File;

public class FileUtil {
    public static boolean delete(File file) {
        return file != null && file.exists() && file.delete();
    }
}
