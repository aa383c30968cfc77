// Stands in for: the media files (images, logos, audio) the backend serves under its multimedia URLs.
package backend;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Placeholder media files built in code: a solid-colour PNG for every image name (the colour comes
 * from the name, so each file looks the same on every call) and a short silent MP3 for audio names.
 */
final class Media {

    private Media() { }

    static boolean isImage(String name) {
        return name.toLowerCase(Locale.ROOT).matches(".*\\.(png|jpg|jpeg|gif|bmp)");
    }

    static boolean isAudio(String name) {
        return name.toLowerCase(Locale.ROOT).endsWith(".mp3");
    }

    static String contentType(String name) {
        return isAudio(name) ? "audio/mpeg" : "image/png";
    }

    static byte[] bytesFor(String name) {
        if (isAudio(name)) return silentMp3(40);
        int rgb = name.hashCode() & 0xFFFFFF;
        // Darkened a little so white text on top of a placeholder stays readable.
        rgb = (rgb >> 1) & 0x7F7F7F;
        return solidPng(96, 64, rgb);
    }

    /** A truecolour PNG of one colour: signature, IHDR, one IDAT, IEND. */
    static byte[] solidPng(int width, int height, int rgb) {
        byte[] raw = new byte[height * (1 + width * 3)];
        int i = 0;
        for (int y = 0; y < height; y++) {
            raw[i++] = 0; // filter type None
            for (int x = 0; x < width; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            idat.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0, 8);
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        writeInt(ihdr, width);
        writeInt(ihdr, height);
        ihdr.write(8);  // bit depth
        ihdr.write(2);  // colour type: truecolour
        ihdr.write(0);  // compression
        ihdr.write(0);  // filter
        ihdr.write(0);  // interlace
        chunk(png, "IHDR", ihdr.toByteArray());
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, data.length);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    /**
     * MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, mono frames of 417 bytes whose side information is
     * all zero, which decodes to silence (about 26 ms a frame).
     */
    static byte[] silentMp3(int frames) {
        int frameLength = 417;
        byte[] out = new byte[frames * frameLength];
        for (int f = 0; f < frames; f++) {
            int o = f * frameLength;
            out[o] = (byte) 0xFF;
            out[o + 1] = (byte) 0xFB;
            out[o + 2] = (byte) 0x90;
            out[o + 3] = (byte) 0xC4;
        }
        return out;
    }
}
