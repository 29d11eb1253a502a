// Stand-in for the map kit's tile server: answers the kit's batched tile request
// (POST /printer, multipart body with a gzipped <tiles> list) on loopback. Each tile is a plain
// PNG whose colour is computed from its x, y and zoom; no map is rendered.
package tiles;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;

public final class TileServer {
    /** First int of a tile record, as the kit's Tile.recordMagic ("YTIL" little-endian). */
    public static final int RECORD_MAGIC = 0x4c495459;
    public static final int TILE_SIZE = 128;
    private static final Pattern TILE = Pattern.compile("<tile\\s([^>]*?)/>");
    private static final Pattern ATTR = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final HttpServer server;

    /** Port 0 takes a free port. */
    public TileServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/printer", this::printer);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The value for the kit's host setting (system property yandexmapkit.host). */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        TileServer tileServer = new TileServer(Integer.parseInt(args[0]));
        tileServer.start();
        System.out.println("tile server at " + tileServer.getUrl() + " (-Dyandexmapkit.host=" + tileServer.getUrl() + ")");
    }

    /** ARGB colour of tile x, y at zoom. */
    public static int colorOf(int x, int y, int zoom) {
        int r = 64 + (x * 37 + zoom * 11) % 160;
        int g = 64 + (y * 53 + zoom * 29) % 160;
        int b = 64 + ((x + y) * 17 + zoom * 71) % 160;
        return 0xff000000 | r << 16 | g << 8 | b;
    }

    /**
     * Answer: 4-byte tile count, then per tile a status and length (protocol 1: short, short,
     * 4 unused bytes; protocol 2: short, int, 4 unused bytes), then the tiles' data in request order.
     * All numbers little-endian. A tile outside the zoom's grid gets 404 and no data.
     */
    private void printer(HttpExchange exchange) throws IOException {
        try {
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            boolean v2 = query.contains("protocol_ver=2");
            int scale = query.contains("scalefactor=2") ? 2 : 1;
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            int b = contentType.indexOf("boundary=");
            byte[] body = readAll(exchange.getRequestBody());
            byte[] tilesPart = b < 0 ? null : part(body, contentType.substring(b + 9).trim(), "tiles");
            if (tilesPart == null) {
                send(exchange, 400, new byte[0]);
                return;
            }
            InputStream in = new ByteArrayInputStream(tilesPart);
            if (tilesPart.length > 1 && (tilesPart[0] & 0xff) == 0x1f && (tilesPart[1] & 0xff) == 0x8b) {
                in = new GZIPInputStream(in);
            }
            String xml = new String(readAll(in), "UTF-8");
            List<byte[]> payloads = new ArrayList<>();
            List<Integer> statuses = new ArrayList<>();
            Matcher m = TILE.matcher(xml);
            while (m.find()) {
                Matcher a = ATTR.matcher(m.group(1));
                int x = -1, y = -1, zoom = -1;
                while (a.find()) {
                    switch (a.group(1)) {
                        case "x": x = Integer.parseInt(a.group(2)); break;
                        case "y": y = Integer.parseInt(a.group(2)); break;
                        case "zoom": zoom = Integer.parseInt(a.group(2)); break;
                        default: break;
                    }
                }
                boolean valid = zoom >= 0 && zoom < 24 && x >= 0 && y >= 0 && x < (2 << zoom) && y < (2 << zoom);
                statuses.add(valid ? 200 : 404);
                payloads.add(valid ? record(png(TILE_SIZE * scale, colorOf(x, y, zoom)), scale) : new byte[0]);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writeInt(out, payloads.size());
            for (int i = 0; i < payloads.size(); i++) {
                writeShort(out, statuses.get(i));
                if (v2) {
                    writeInt(out, payloads.get(i).length);
                } else {
                    writeShort(out, payloads.get(i).length);
                }
                writeInt(out, 0);
            }
            for (byte[] p : payloads) {
                out.write(p);
            }
            send(exchange, 200, out.toByteArray());
        } catch (RuntimeException | IOException e) {
            send(exchange, 400, new byte[0]);
        }
    }

    /** The kit's tile record: a 38-byte header, then the image. */
    private static byte[] record(byte[] image, int scale) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeInt(out, RECORD_MAGIC);
        writeShort(out, 1);
        writeShort(out, 1);
        out.write(new byte[16]);
        writeShort(out, 1);                   // tile version
        writeInt(out, (scale - 1) * 100);     // scale factor: 0, or 100 for double size
        writeInt(out, 1);                     // resource type
        writeInt(out, image.length);
        out.write(image);
        return out.toByteArray();
    }

    /** A square PNG of one colour with a darker one-pixel frame. */
    static byte[] png(int size, int argb) throws IOException {
        int frame = 0xff000000 | ((argb >> 1) & 0x7f7f7f);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                int c = x == 0 || y == 0 || x == size - 1 || y == size - 1 ? frame : argb;
                raw.write(c >> 16);
                raw.write(c >> 8);
                raw.write(c);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            z.write(buf, 0, deflater.deflate(buf));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(size);
        d.writeInt(size);
        d.write(new byte[] {8, 2, 0, 0, 0});
        chunk(png, "IHDR", ihdr.toByteArray());
        chunk(png, "IDAT", z.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(png);
        d.writeInt(data.length);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        d.write(type.getBytes("US-ASCII"));
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    /** Content of the multipart part with the given name, or null. */
    private static byte[] part(byte[] body, String boundary, String name) throws IOException {
        byte[] start = ("name=\"" + name + "\"").getBytes("US-ASCII");
        int at = indexOf(body, start, 0);
        if (at < 0) {
            return null;
        }
        int from = indexOf(body, "\r\n\r\n".getBytes("US-ASCII"), at);
        int to = from < 0 ? -1 : indexOf(body, ("\r\n--" + boundary).getBytes("US-ASCII"), from + 4);
        if (to < 0) {
            return null;
        }
        byte[] out = new byte[to - from - 4];
        System.arraycopy(body, from + 4, out, 0, out.length);
        return out;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }

    private static void writeShort(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
    }

    private static void send(HttpExchange exchange, int code, byte[] data) throws IOException {
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }
}
