/*
 * Walks the MP4 box tree from the start of the file, going down only into moov, trak, mdia, minf
 * and stbl, and fills in the Media's duration in milliseconds, its width and height, and its codec
 * names. The most recent hdlr seen decides whether an stsd codec counts as video or audio. Read
 * errors are swallowed, and the bitrate is worked out afterwards from the file size and the
 * duration.
 */
package stubs.cloud;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads duration, picture size and codecs from the boxes of an MP4/MOV file (moov/mvhd, trak/tkhd,
 * mdia/hdlr, stbl/stsd), so that the library shows what the file holds. Other files keep 0/null.
 */
final class Mp4Probe {

    private Mp4Probe() {
    }

    static void probe(CloudServer.Media m) {
        try (RandomAccessFile f = new RandomAccessFile(m.file, "r")) {
            walk(f, 0, f.length(), m, new String[1]);
        } catch (IOException | RuntimeException ignore) {
            // not an MP4 file, or a damaged one
        }
        if (m.duration > 0) {
            m.bitrate = (int) (m.fileSize * 8 / m.duration); // kbit/s
        }
    }

    private static void walk(RandomAccessFile f, long start, long end, CloudServer.Media m, String[] handler)
            throws IOException {
        long pos = start;
        while (pos + 8 <= end) {
            f.seek(pos);
            long size = f.readInt() & 0xffffffffL;
            String type = fourcc(f);
            int header = 8;
            if (size == 1) {
                size = f.readLong();
                header = 16;
            } else if (size == 0) {
                size = end - pos;
            }
            if (size < header || pos + size > end) {
                return;
            }
            long body = pos + header;
            switch (type) {
                case "moov":
                case "trak":
                case "mdia":
                case "minf":
                case "stbl":
                    walk(f, body, pos + size, m, handler);
                    break;
                case "mvhd": {
                    f.seek(body);
                    int version = f.readUnsignedByte();
                    f.skipBytes(3 + (version == 1 ? 16 : 8));
                    long timescale = f.readInt() & 0xffffffffL;
                    long duration = version == 1 ? f.readLong() : f.readInt() & 0xffffffffL;
                    if (timescale > 0) {
                        m.duration = duration * 1000 / timescale;
                    }
                    break;
                }
                case "tkhd": {
                    f.seek(body);
                    f.seek(body + (f.readUnsignedByte() == 1 ? 88 : 76));
                    int width = f.readInt() >>> 16;
                    int height = f.readInt() >>> 16;
                    if (width > 0 && height > 0) {
                        m.width = width;
                        m.height = height;
                    }
                    break;
                }
                case "hdlr":
                    f.seek(body + 8);
                    handler[0] = fourcc(f);
                    break;
                case "stsd": {
                    f.seek(body + 12);
                    String codec = codec(fourcc(f));
                    if ("vide".equals(handler[0])) {
                        m.videoFormat = codec;
                    } else if ("soun".equals(handler[0])) {
                        m.audioFormat = codec;
                    }
                    break;
                }
                default:
                    break;
            }
            pos += size;
        }
    }

    private static String codec(String fourcc) {
        switch (fourcc) {
            case "avc1":
            case "avc3":
                return "h264";
            case "hvc1":
            case "hev1":
                return "hevc";
            case "mp4a":
                return "aac";
            default:
                return fourcc.trim().toLowerCase();
        }
    }

    private static String fourcc(RandomAccessFile f) throws IOException {
        byte[] b = new byte[4];
        f.readFully(b);
        return new String(b, java.nio.charset.StandardCharsets.ISO_8859_1);
    }
}
