package sbgc.object;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Contents of a backup file: format version, data type (see FileUtil.BACKUP_DATA_*), firmware and
 * board version of the board the data came from, and the data. The file holds these fields in
 * this order, big-endian: {@code u16 formatVer, u16 type, u16 frwVer, u16 boardVer, u32 length,
 * data}.
 */
public class BackupData {
    public static final int FORMAT_VER = 1;

    public int formatVer;
    public int type;
    public int frwVer;
    public int boardVer;
    public byte[] data;

    public void saveToFile(File f) throws Exception {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
            out.writeShort(formatVer);
            out.writeShort(type);
            out.writeShort(frwVer);
            out.writeShort(boardVer);
            out.writeInt(data.length);
            out.write(data);
        }
    }

    /** Throws when the file is not a backup of this format or is cut short. */
    public static BackupData readFromFile(File f) throws Exception {
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            BackupData d = new BackupData();
            d.formatVer = in.readUnsignedShort();
            if (d.formatVer != FORMAT_VER) {
                throw new Exception("Unsupported backup file format: " + d.formatVer);
            }
            d.type = in.readUnsignedShort();
            d.frwVer = in.readUnsignedShort();
            d.boardVer = in.readUnsignedShort();
            int len = in.readInt();
            if (len < 0 || len > f.length()) {
                throw new Exception("Backup file is damaged: " + f.getName());
            }
            d.data = new byte[len];
            in.readFully(d.data);
            return d;
        }
    }
}
