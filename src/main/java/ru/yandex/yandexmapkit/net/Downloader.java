package ru.yandex.yandexmapkit.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.zip.CRC32;

import ru.yandex.DownloadQueue;
import ru.yandex.MapKitConfig;
import ru.yandex.StartupInfo;

/**
 * Servers, request helpers and the job queue of the kit. Every service lives on the kit's host
 * (MapKitConfig.getHost()).
 */
public class Downloader {
    private static final String UUID_STRING = UUID.randomUUID().toString().replace("-", "");
    private static volatile StartupInfo startupData;

    private final DownloadQueue queue = new DownloadQueue(this);
    private final String apiKey;

    public Downloader(String apiKey) {
        this.apiKey = apiKey;
    }

    public static String getTileServer() {
        return MapKitConfig.getHost();
    }

    public static String getServer(int service) {
        return MapKitConfig.getHost();
    }

    /**
     * 2 when downloads may run.
     */
    public static int getNetworkState() {
        return 2;
    }

    public static String getUUID() {
        return UUID_STRING;
    }

    public static byte[] getUUIDBytes() {
        return UUID_STRING.getBytes();
    }

    /**
     * Null: the kit runs without a startup answer, its layers are fixed in MapController.
     */
    public static StartupInfo getStartupData() {
        return startupData;
    }

    /**
     * Packet id sent with a request: CRC32 of its content and this device's uuid.
     */
    public static long getPacketId(byte[] content, byte[] uuid) {
        CRC32 crc = new CRC32();
        crc.update(content);
        crc.update(uuid);
        return crc.getValue();
    }

    /**
     * multipart/form-data body with boundary "edge_here", one part per name in order.
     */
    public static byte[] buildMultipart(String[] names, String[] types, byte[][] values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (int i = 0; i < names.length; i++) {
                out.write(("--edge_here\r\nContent-Disposition: form-data; name=\"" + names[i]
                        + "\"\r\nContent-Type: " + types[i] + "\r\n\r\n").getBytes());
                if (values[i] != null) {
                    out.write(values[i]);
                }
                out.write("\r\n".getBytes());
            }
            out.write("--edge_here--\r\n".getBytes());
        } catch (IOException e) {
            return null;
        }
        return out.toByteArray();
    }

    public String getApiKey() {
        return apiKey;
    }

    /**
     * Queues the handler's job of the given type.
     */
    public void downloadProccess(DownloadHandler handler, int type) {
        DownloadJob job = handler.onCreateDownloadJob(type);
        if (job != null) {
            handler.onStartDownload(type);
            queue.addJob(job);
        }
    }
}
