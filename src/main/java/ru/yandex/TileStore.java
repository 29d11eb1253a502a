package ru.yandex;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.yandex.yandexmapkit.utils.Utils;

/**
 * Tile data on disk, one file per cache key under the app's cache directory.
 */
public final class TileStore {
    private final File dir;

    public TileStore(Context context) {
        dir = new File(context.getCacheDir(), "ymk_tiles");
    }

    public void save(String key, byte[] data) {
        if (data == null) {
            return;
        }
        dir.mkdirs();
        File tmp = new File(dir, key + ".tmp");
        try {
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            tmp.renameTo(new File(dir, key));
        } catch (IOException e) {
            tmp.delete();
        }
    }

    /**
     * Null when nothing is stored under the key.
     */
    public byte[] load(String key) {
        File file = new File(dir, key);
        if (!file.exists()) {
            return null;
        }
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                return Utils.readStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
