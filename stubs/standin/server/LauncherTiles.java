package standin.server;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Stand-in for the Stamen terrain base layer the legacy map shows (stamen-tiles.a.ssl.fastly.net/terrain-background/
 * {z}/{x}/{y}.png): every tile inside the zoom's grid is a plain 256-pixel land-coloured PNG; one outside is not found.
 */
public final class LauncherTiles implements Service {

    private final byte[] tile = png(256, new byte[] {(byte) 0xD8, (byte) 0xE3, (byte) 0xC8});

    @Override
    public void register(StandIn server) {
        server.on("stamen-tiles.a.ssl.fastly.net", "/terrain-background/", r -> {
            String[] p = r.path.replace(".png", "").split("/"); // "", terrain-background, z, x, y
            if (p.length != 5) return null;
            int z = Integer.parseInt(p[2]), x = Integer.parseInt(p[3]), y = Integer.parseInt(p[4]);
            return z >= 0 && z < 24 && x >= 0 && y >= 0 && x < (1 << z) && y < (1 << z) ? Response.bytes("image/png", tile) : null;
        });
    }

    private static byte[] png(int size, byte[] rgb) {
        byte[] raw = new byte[size * (1 + size * 3)];
        for (int row = 0, at = 0; row < size; row++) {
            raw[at++] = 0;
            for (int col = 0; col < size; col++, at += 3) System.arraycopy(rgb, 0, raw, at, 3);
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) data.write(buf, 0, deflater.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", data.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(type.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
