/*
 * Decodes and encodes unsigned and signed integers, plus Scn values, from byte arrays in either
 * byte order. An instance carries the byte-order flag, a version number and the page size derived
 * from it. The Auto and readScn methods consult the flag and dispatch to the static LE or BE
 * variant, which callers may also use directly. The Scn readers share one pattern: six 0xFF bytes
 * yield Scn.max(), and otherwise a flag bit picks the eight-byte or six-byte Scn constructor. The
 * checksum methods XOR 16-bit words in the chosen order or in little-endian order.
 */
package pelronex;

public class EndianReader {

    /**
     * Defaults to false, so the Auto methods read and write little-endian until enableBigEndian or
     * setBigEndian(true) is called.
     */
    private boolean bigEndian;
    private int version;
    private String versionName;
    /**
     * Stays 1000 until setVersion picks a value. versionName likewise stays null until then,
     * because the constructor sets version without naming it.
     */
    private int pageSize = 1000;

    public EndianReader(){        
        bigEndian=false;
        version=0;
    }
    
    public void enableBigEndian(){        
        bigEndian=true;
    }
    
    public void setBigEndian(boolean value){
        bigEndian=value;
    }
    
    public boolean isBigEndian() {
        return bigEndian;
    }
    
    public int getVersion() {
        return version;
    }
    
    public void setVersion(int version) {
        this.version = version;
        this.versionName = Types.versionName(version);
        // Example: a version of 0x17000000 or above gives 4096-byte pages, while 0x16FFFFFF or the
        // constructor's 0 keeps 1000. The comparison is signed, so a version with its top bit set
        // is negative and also gets 1000.
        if (version >= 0x17000000) {
            this.pageSize = 4096;
        } else {
            this.pageSize = 1000;
        }
    }
    
    public String getVersionName() {
        return versionName;
    }
    
    public int getPageSize() {
        return pageSize;
    }
    
    public int readUShortAuto(byte[] data, int offset) {
        return bigEndian ? readUShortBE(data, offset) : readUShortLE(data, offset);
    }

    public long readUIntAuto(byte[] data, int offset) {
        return bigEndian ? readUIntBE(data, offset) : readUIntLE(data, offset);
    }

    public long readUInt56Auto(byte[] data, int offset) {
        return bigEndian ? readUInt56BE(data, offset) : readUInt56LE(data, offset);
    }

    public long readLongAuto(byte[] data, int offset) {
        // Unlike the other Auto readers, this returns a signed value, so a top byte of 0x80 or
        // above makes the result negative.
        return bigEndian ? readLongBE(data, offset) : readLongLE(data, offset);
    }

    /**
     * Little-endian data uses readScnLE and big-endian data uses readScnBE; readScnWrapFirst pairs
     * readScnWrapFirstLE with readScnWrapFirstBE the same way.
     */
    public Scn readScn(byte[] data, int offset) {
        return bigEndian ? readScnBE(data, offset) : readScnLE(data, offset);
    }

    public Scn readScnWrapFirst(byte[] data, int offset) {
        return bigEndian ? readScnWrapFirstBE(data, offset) : readScnWrapFirstLE(data, offset);
    }

    public static int readUShortLE(byte[] data, int offset) {
        return ((data[offset] & 0xFF))
                | ((data[offset + 1] & 0xFF) << 8);
    }

    public static long readUIntLE(byte[] data, int offset) {
        return ((data[offset] & 0xFFL))
                | ((data[offset + 1] & 0xFFL) << 8)
                | ((data[offset + 2] & 0xFFL) << 16)
                | ((data[offset + 3] & 0xFFL) << 24);
    }

    public static long readUInt56LE(byte[] data, int offset) {
        return ((data[offset] & 0xFFL))
                | ((data[offset + 1] & 0xFFL) << 8)
                | ((data[offset + 2] & 0xFFL) << 16)
                | ((data[offset + 3] & 0xFFL) << 24)
                | ((data[offset + 4] & 0xFFL) << 32)
                | ((data[offset + 5] & 0xFFL) << 40)
                | ((data[offset + 6] & 0xFFL) << 48);
    }

    public static long readLongLE(byte[] data, int offset) {
        return ((data[offset] & 0xFFL))
                | ((data[offset + 1] & 0xFFL) << 8)
                | ((data[offset + 2] & 0xFFL) << 16)
                | ((data[offset + 3] & 0xFFL) << 24)
                | ((data[offset + 4] & 0xFFL) << 32)
                | ((data[offset + 5] & 0xFFL) << 40)
                | ((data[offset + 6] & 0xFFL) << 48)
                | ((data[offset + 7] & 0xFFL) << 56);
    }

    public static Scn readScnLE(byte[] data, int offset) {
        // Only the first six bytes are tested, even though the flagged form also reads bytes 6 and
        // 7.
        if ((data[offset] & 0xff) == 0xff && (data[offset + 1] & 0xff) == 0xff && (data[offset + 2] & 0xff) == 0xff
                && (data[offset + 3] & 0xff) == 0xff && (data[offset + 4] & 0xff) == 0xff
                && (data[offset + 5] & 0xff) == 0xff) {
            return Scn.max();
        }
        // The top bit of byte 5 selects the longer form and is masked off before being passed on.
        // Bytes 6 and 7 are placed ahead of byte 4 in the argument list.
        if ((data[offset + 5] & 0x80) == 0x80) {
            return new Scn(data[offset], data[offset + 1], data[offset + 2], data[offset + 3], data[offset + 6], data[offset + 7], data[offset + 4], (byte) (data[offset + 5] & 0x7F));
        }
        return new Scn(data[offset], data[offset + 1], data[offset + 2], data[offset + 3], data[offset + 4], data[offset + 5]);
    }

    /**
     * Same all-0xFF check as readScnLE, but the flag is the top bit of byte 1. The longer form pads
     * with two zero bytes, so only six bytes are ever read.
     */
    public static Scn readScnWrapFirstLE(byte[] data, int offset) {
        if ((data[offset] & 0xff) == 0xff && (data[offset + 1] & 0xff) == 0xff && (data[offset + 2] & 0xff) == 0xff
                && (data[offset + 3] & 0xff) == 0xff && (data[offset + 4] & 0xff) == 0xff
                && (data[offset + 5] & 0xff) == 0xff) {
            return Scn.max();
        }
        // Here bytes 2 to 5 come first in the arguments and bytes 0 and 1 come last, the reverse
        // of the split used by readScnLE.
        if ((data[offset + 1] & 0x80) == 0x80) {
            return new Scn(data[offset + 2], data[offset + 3], data[offset + 4], data[offset + 5], (byte) 0, (byte) 0, data[offset], (byte) (data[offset + 1] & 0x7F));
        }
        return new Scn(data[offset + 2], data[offset + 3], data[offset + 4], data[offset + 5], data[offset], data[offset + 1]);
    }

    public static int readUShortBE(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8)
                | (data[offset + 1] & 0xFF);
    }

    public static int readUInt24BE(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 16)
                | ((data[offset + 1] & 0xFF) << 8)
                | (data[offset + 2] & 0xFF);
    }

    public static long readUIntBE(byte[] data, int offset) {
        return ((data[offset] & 0xFFL) << 24)
                | ((data[offset + 1] & 0xFFL) << 16)
                | ((data[offset + 2] & 0xFFL) << 8)
                | (data[offset + 3] & 0xFFL);
    }

    /**
     * Bytes 0 to 3 form the low 32 bits big-endian, byte 5 sits at bits 32-39, byte 4 at bits
     * 40-47 and byte 6 at bits 48-55. Example: bytes 00 00 00 01 02 03 04 give 0x04020300000001.
     */
    public static long readUInt56BE(byte[] data, int offset) {
        return ((data[offset] & 0xFFL) << 24)
                | ((data[offset + 1] & 0xFFL) << 16)
                | ((data[offset + 2] & 0xFFL) << 8)
                | (data[offset + 3] & 0xFFL)
                | ((data[offset + 4] & 0xFFL) << 40)
                | ((data[offset + 5] & 0xFFL) << 32)
                | ((data[offset + 6] & 0xFFL) << 48);
    }

    public static long readLongBE(byte[] data, int offset) {
        return ((data[offset] & 0xFFL) << 56)
                | ((data[offset + 1] & 0xFFL) << 48)
                | ((data[offset + 2] & 0xFFL) << 40)
                | ((data[offset + 3] & 0xFFL) << 32)
                | ((data[offset + 4] & 0xFFL) << 24)
                | ((data[offset + 5] & 0xFFL) << 16)
                | ((data[offset + 6] & 0xFFL) << 8)
                | (data[offset + 7] & 0xFFL);
    }

    /**
     * Mirror of readScnLE: the first four bytes are reversed and the flag is the top bit of byte 4.
     */
    public static Scn readScnBE(byte[] data, int offset) {
        if ((data[offset] & 0xff) == 0xff && (data[offset + 1] & 0xff) == 0xff && (data[offset + 2] & 0xff) == 0xff
                && (data[offset + 3] & 0xff) == 0xff && (data[offset + 4] & 0xff) == 0xff
                && (data[offset + 5] & 0xff) == 0xff) {
            return Scn.max();
        }
        if ((data[offset + 4] & 0x80) == 0x80) {
            return new Scn(data[offset + 3], data[offset + 2], data[offset + 1], data[offset], data[offset + 7], data[offset + 6], data[offset + 5], (byte) (data[offset + 4] & 0x7F));
        }
        // Example: bytes 04 03 02 01 06 05 reach the constructor as 01 02 03 04 05 06, the same
        // arguments readScnLE builds from bytes 01 02 03 04 05 06.
        return new Scn(data[offset + 3], data[offset + 2], data[offset + 1], data[offset], data[offset + 5], data[offset + 4]);
    }

    /**
     * Mirror of readScnWrapFirstLE: the flag is the top bit of byte 0 and the longer form is again
     * zero-padded.
     */
    public static Scn readScnWrapFirstBE(byte[] data, int offset) {
        if ((data[offset] & 0xff) == 0xff && (data[offset + 1] & 0xff) == 0xff && (data[offset + 2] & 0xff) == 0xff
                && (data[offset + 3] & 0xff) == 0xff && (data[offset + 4] & 0xff) == 0xff
                && (data[offset + 5] & 0xff) == 0xff) {
            return Scn.max();
        }
        if ((data[offset] & 0x80) == 0x80) {
            // Bytes 5 down to 2 lead the arguments, byte 1 follows the two zero pads, and byte 0
            // goes last with its flag bit cleared.
            return new Scn(data[offset + 5], data[offset + 4], data[offset + 3], data[offset + 2], (byte) 0, (byte) 0, data[offset + 1], (byte) (data[offset] & 0x7F));
        }
        return new Scn(data[offset + 5], data[offset + 4], data[offset + 3], data[offset + 2], data[offset + 1], data[offset]);
    }
    
    public void writeUShortAuto(byte[] data, int offset, int v) {
        if (bigEndian) writeUShortBE(data, offset, v); else writeUShortLE(data, offset, v);
    }

    public void writeUIntAuto(byte[] data, int offset, long v) {
        if (bigEndian) writeUIntBE(data, offset, v); else writeUIntLE(data, offset, v);
    }

    public static void writeUShortLE(byte[] data, int offset, int v) {
        // Only the low 16 bits of v are stored. Example: 0x12345 writes 0x45 then 0x23, and the 1
        // is dropped.
        data[offset]   = (byte) (v & 0xFF);
        data[offset+1] = (byte) ((v >>> 8) & 0xFF);
    }

    public static void writeUShortBE(byte[] data, int offset, int v) {
        data[offset]   = (byte) ((v >>> 8) & 0xFF);
        data[offset+1] = (byte) (v & 0xFF);
    }

    public static void writeUIntLE(byte[] data, int offset, long v) {
        // Bits of v above 32 are lost here, so the stored value is v modulo 2^32.
        data[offset]   = (byte) (v & 0xFF);
        data[offset+1] = (byte) ((v >>> 8) & 0xFF);
        data[offset+2] = (byte) ((v >>> 16) & 0xFF);
        data[offset+3] = (byte) ((v >>> 24) & 0xFF);
    }

    public static void writeUIntBE(byte[] data, int offset, long v) {
        data[offset]   = (byte) ((v >>> 24) & 0xFF);
        data[offset+1] = (byte) ((v >>> 16) & 0xFF);
        data[offset+2] = (byte) ((v >>> 8) & 0xFF);
        data[offset+3] = (byte) (v & 0xFF);
    }

    // XOR of all 16-bit words, skipping the word at offset 14
    public int checksum(byte[] data, int count) {
        int cks = 0;
        for (int i = 0; i < count; i += 2) {
            // Example: little-endian bytes 01 02 03 04 with a count of 4 give 0x0201 XOR 0x0403 =
            // 0x0603. With a count of 16 or more, the pair at offsets 14 and 15 never contributes.
            if (i != 14) {
                cks ^= readUShortAuto(data, i);
            }
        }
        return cks;
    }

    /**
     * Always reads little-endian regardless of any instance flag, so it needs no EndianReader. On
     * the same bytes, its result is the byte-swapped result of checksum with big-endian enabled,
     * since XOR commutes with swapping bytes.
     */
    public static int checksumLE(byte[] data, int count) {
        int cks = 0;
        for (int i = 0; i < count; i += 2) {
            if (i != 14) {
                cks ^= readUShortLE(data, i);
            }
        }
        return cks;
    }
    
}
