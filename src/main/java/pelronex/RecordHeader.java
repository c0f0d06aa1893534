/*
 * Mutable holder for one record header's type, SCN range, flags and placement.
 */
package pelronex;

class RecordHeader {
    int dataType;
    long lowScn = -808911L;
    long highScn = -808911L;
    int flags;
    long length;
    long offset = 0;
    String label = null;
}
