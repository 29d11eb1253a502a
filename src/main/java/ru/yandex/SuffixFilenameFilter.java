/*
 * Accepts files whose name ends with the given suffix, case-sensitively, without looking at the
 * directory.
 */
package ru.yandex;

import java.io.File;
import java.io.FilenameFilter;

public final class SuffixFilenameFilter implements FilenameFilter {
	
    final String suffix;
    
    public SuffixFilenameFilter(String suffix) {
        this.suffix = suffix;
    }

    @Override
    public boolean accept(File dir, String filename) {
        return filename.endsWith(suffix);
    }
}
