/*
 * Builds a flat binary image from an Intel-HEX file. convert reads line by line and lets
 * parseRecord decode and check each line. Extended-address records set a base that is added to
 * each data record's 16-bit address. Data goes to that address minus the start address, in an
 * array that grows with fill-byte gaps. The result is cut to the highest byte written, and reading
 * stops at the end-of-file record or the file's end.
 */
package sbgc.utils.intelhex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;

/**
 * Converts an Intel-HEX file into a binary image that starts at a given address. Gaps between
 * records are filled with the fill byte.
 */
public class Converter {
    /**
     * Type codes as found in the fourth byte of a decoded record.
     */
    static final int REC_DATA = 0, REC_EOF = 1, REC_EXT_SEGMENT = 2, REC_EXT_LINEAR = 4;

    private final byte fill;
    private final int startAddress;

    public Converter(short fill, int startAddress) {
        this.fill = (byte) fill;
        this.startAddress = startAddress;
    }

    public byte[] convert(File file) throws Exception {
        byte[] image = new byte[0];
        int size = 0;
        int base = 0;
        BufferedReader in = new BufferedReader(new FileReader(file));
        try {
            String line;
            int lineNum = 0;
            while ((line = in.readLine()) != null) {
                lineNum++;
                line = line.trim();
                if (line.length() == 0) continue;
                byte[] rec = parseRecord(line, lineNum);
                int len = rec[0] & 0xFF;
                // The 16-bit load address, big-endian in bytes 1 and 2.
                int addr = ((rec[1] & 0xFF) << 8) | (rec[2] & 0xFF);
                int type = rec[3] & 0xFF;
                if (type == REC_EOF) break;
                if (type == REC_EXT_SEGMENT) {
                    // Segment base is the value times 16, e.g. 0x1000 gives 0x10000.
                    base = (((rec[4] & 0xFF) << 8) | (rec[5] & 0xFF)) << 4;
                } else if (type == REC_EXT_LINEAR) {
                    // Linear base puts the value into the upper 16 bits, e.g. 0x0800 gives
                    // 0x08000000.
                    base = (((rec[4] & 0xFF) << 8) | (rec[5] & 0xFF)) << 16;
                } else if (type == REC_DATA) {
                    // Both sides are taken as unsigned 32-bit values, so bases above 0x7FFFFFFF
                    // still compare in order; base 0x08000000 plus 0x0100 minus start 0x08000000
                    // gives offset 256.
                    long offset = ((base + addr) & 0xFFFFFFFFL) - (startAddress & 0xFFFFFFFFL);
                    if (offset < 0) {
                        throw new Exception("Line " + lineNum + ": address below the start address 0x" + Integer.toHexString(startAddress));
                    }
                    int end = (int) offset + len;
                    if (end > image.length) {
                        int oldLen = image.length;
                        // The array at least doubles, so that many small records do not copy it
                        // each time; the new tail is set to the fill byte, which fills any gaps.
                        image = Arrays.copyOf(image, Math.max(end, image.length * 2));
                        Arrays.fill(image, oldLen, image.length, fill);
                    }
                    System.arraycopy(rec, 4, image, (int) offset, len);
                    // size tracks the highest end written, because the array can be longer than
                    // the data.
                    size = Math.max(size, end);
                }
            }
        } finally {
            in.close();
        }
        return Arrays.copyOf(image, size);
    }

    /** Decodes one ":llaaaatt…cc" line into its bytes, checking length and checksum. */
    static byte[] parseRecord(String line, int lineNum) throws Exception {
        if (line.charAt(0) != ':' || line.length() < 11 || (line.length() - 1) % 2 != 0) {
            throw new Exception("Line " + lineNum + ": not an Intel-HEX record");
        }
        // Each pair of hex digits after the colon is one byte: length, two address bytes, type,
        // data, checksum.
        byte[] rec = new byte[(line.length() - 1) / 2];
        int sum = 0;
        for (int i = 0; i < rec.length; i++) {
            rec[i] = (byte) Integer.parseInt(line.substring(1 + i * 2, 3 + i * 2), 16);
            sum += rec[i];
        }
        // The length byte counts only data, so a whole record is that plus 5 bytes.
        if (rec.length != (rec[0] & 0xFF) + 5) throw new Exception("Line " + lineNum + ": wrong record length");
        // The bytes of a valid record, checksum included, sum to zero in their low 8 bits.
        if ((sum & 0xFF) != 0) throw new Exception("Line " + lineNum + ": checksum error");
        return rec;
    }
}
