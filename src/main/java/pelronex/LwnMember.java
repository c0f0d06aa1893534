package pelronex;

/**
 * A member record within an LWN.
 */
public class LwnMember implements Comparable {

    public int offset;
    public Scn scn;
    public int size;
    public int block;
    public int subScn;
    public byte[] data;

    public LwnMember() {
        this.scn = Scn.NONE;
    }

    public LwnMember(int offset, Scn scn, int size, int block, int subScn, byte[] data) {
        this.offset = offset;
        this.scn = scn;
        this.size = size;
        this.block = block;
        this.subScn = subScn;
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Comparator for LwnMember objects.<p>
     * <ol>
     *  <li>SCN</li>
     *  <li>SCN sub times</li>
     *  <li>Block number</li>
     *  <li>Block Offset</li>
     * </ol>
     *
     * @param other object
     * @return negative, zero or positive
     */
    public int compareMember(LwnMember other) {
        int r = this.scn.compareWith(other.scn);
        if (r != 0) return r;
        r = Integer.compare(this.subScn, other.subScn);
        if (r != 0) return r;
        // Block is compared unsigned, so values above Integer.MAX_VALUE sort after smaller blocks.
        // subScn and offset are compared signed.
        r = Integer.compareUnsigned(this.block, other.block);
        if (r != 0) return r;
        return Integer.compare(this.offset, other.offset);
    }

    public boolean isBefore(LwnMember other) {
        return compareMember(other) < 0;
    }

    public long absoluteOffset(int blockSize) {
        // The cast to long comes before the multiply, so large blocks do not overflow int. For
        // example, block 3, blockSize 512 and offset 16 give 1552.
        return (long) block * blockSize + offset;
    }

    public String toKey(int fileNumber) {
        // For example, file 1, block 0x1A and offset 0x10 give "1.0000001A.0010".
        return String.format("%d.%08X.%04X", fileNumber, block, offset);
    }

    @Override
    public String toString() {
        return String.format("LwnMember{block=%d, offset=%d, scn=%s, subScn=%d, size=%d}",
                block, offset, scn, subScn, size);
    }

    /**
     * Implement the comparable interface
     *
     * @param o object
     * @return int
     */
    @Override
    public int compareTo(Object o) {
        // Passing anything other than an LwnMember throws ClassCastException.
        return compareMember((LwnMember) o);
    }
}
