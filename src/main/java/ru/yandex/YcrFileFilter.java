/*
 * Filename filter that accepts names ending exactly in ".ycr", case-sensitively, whatever the
 * directory.
 */
package ru.yandex;

import java.io.File;
import java.io.FilenameFilter;

public final class YcrFileFilter implements FilenameFilter
{
    @Override
    public boolean accept(File dir, String name)
    {
        return name.endsWith(".ycr");
    }
}
