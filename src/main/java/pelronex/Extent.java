/*
 * Mutable holder for one extent: a relative file number, a starting block and a block count.
 */
package pelronex;

/**
 * One extent of a segment: blockcount blocks from blockno in relative file rfile.
 */
public class Extent {
    public int rfile;
    public long blockno;
    public long blockcount;
}
