package sbgc.object;

import java.io.ByteArrayOutputStream;

/**
 * A custom melody (board files 2048 + slot). As text: notes separated by spaces, each a note name
 * with its octave and a length in ms, e.g. "C4:200 E4:200 P:100 G4:400" ("P" is a pause). As
 * bytes: per note [u8 MIDI note number, 0 for a pause][u16 length in ms].
 */
public class CustomTune {
    private static final String NOTES = "C C#D D#E F F#G G#A A#B ";

    public static String bytesToString(byte[] data) throws Exception {
        if (data == null || data.length % 3 != 0) throw new Exception("Bad melody data");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i += 3) {
            int note = data[i] & 0xFF;
            int ms = (data[i + 1] & 0xFF) | (data[i + 2] & 0xFF) << 8;
            if (sb.length() > 0) sb.append(' ');
            sb.append(note == 0 ? "P" : NOTES.substring(note % 12 * 2, note % 12 * 2 + 2).trim() + (note / 12 - 1));
            sb.append(':').append(ms);
        }
        return sb.toString();
    }

    /** Null for an empty melody. */
    public static byte[] stringToBytes(String text) throws Exception {
        if (text == null || text.trim().isEmpty()) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String item : text.trim().split("\\s+")) {
            String[] parts = item.split(":");
            if (parts.length != 2) throw new Exception("Bad melody note '" + item + "'");
            int note = 0;
            if (!parts[0].equals("P")) {
                String name = parts[0].replaceAll("-?\\d+$", "");
                int idx = NOTES.indexOf(name.length() == 1 ? name + " " : name);
                if (name.isEmpty() || idx < 0 || idx % 2 != 0) throw new Exception("Bad melody note '" + item + "'");
                note = idx / 2 + 12 * (Integer.parseInt(parts[0].substring(name.length())) + 1);
            }
            int ms = Integer.parseInt(parts[1]);
            out.write(note);
            out.write(ms);
            out.write(ms >> 8);
        }
        return out.toByteArray();
    }
}
