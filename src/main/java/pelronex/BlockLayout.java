package pelronex;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Immutable descriptor for Oracle block layout and byte ordering.
 * Encapsulates block size candidates, byte order preferences, and offset detection state.
 */
public final class BlockLayout {

    /**
     * List.copyOf makes defensive, unmodifiable copies and throws on null lists or elements.
     */
    private final List<Integer> blockSizes;
    private final List<ByteOrder> byteOrders;
    private final int defaultBlockSize;
    private final long baseOffset;

    /**
     * Creates a BlockLayout with specified properties.
     *
     * @param blockSizes candidate block sizes in preference order
     * @param byteOrders candidate byte orders in preference order
     * @param defaultBlockSize fallback block size
     * @param baseOffset detected offset from byte 0, or -1 if unknown
     */
    public BlockLayout(
            List<Integer> blockSizes,
            List<ByteOrder> byteOrders,
            int defaultBlockSize,
            long baseOffset) {
        this.blockSizes = List.copyOf(blockSizes);
        this.byteOrders = List.copyOf(byteOrders);
        this.defaultBlockSize = defaultBlockSize;
        this.baseOffset = baseOffset;
    }

    /**
     * Returns the default layout.
     * Block sizes: 2048, 4096, 8192, 16384, 32768 bytes.
     * Byte orders: little-endian, then big-endian.
     * Default block size: 512.
     * Base offset: -1 (not detected).
     *
     * @return new BlockLayout with default configuration
     */
    public static BlockLayout defaultLayout() {
        // The fallback size of 512 is not one of the candidates.
        return new BlockLayout(
                List.of(2048, 4096, 8192, 16384, 32768),
                List.of(ByteOrder.LITTLE_ENDIAN, ByteOrder.BIG_ENDIAN),
                512,
                -1L
        );
    }

    /**
     * Creates a layout constrained to a single known block size.
     * Byte orders still include both variants.
     *
     * @param blockSize the known block size
     * @return new BlockLayout with only the specified block size
     */
    public static BlockLayout layoutForBlockSize(int blockSize) {
        // The fallback size equals the single candidate.
        return new BlockLayout(
                List.of(blockSize),
                List.of(ByteOrder.LITTLE_ENDIAN, ByteOrder.BIG_ENDIAN),
                blockSize,
                -1L
        );
    }

    /**
     * Returns candidate block sizes in preference order.
     *
     * @return immutable list of block sizes
     */
    public List<Integer> getBlockSizes() {
        return blockSizes;
    }

    /**
     * Returns block sizes sorted descending (largest first).
     *
     * @return new list of block sizes in descending order
     */
    public List<Integer> getBlockSizesDescending() {
        // Returns a new mutable list, so sorting it never reorders the preference list.
        List<Integer> sorted = new ArrayList<>(blockSizes);
        sorted.sort((a, b) -> Integer.compare(b, a));
        return sorted;
    }

    /**
     * Returns the largest candidate block size.
     *
     * @return maximum block size, or 0 if no sizes configured
     */
    public int getMaxBlockSize() {
        // Starts at 0, so an empty candidate list yields 0.
        int max = 0;
        for (Integer size : blockSizes) {
            max = Math.max(max, size);
        }
        return max;
    }

    /**
     * Returns byte order candidates in preference order.
     *
     * @return immutable list of byte orders
     */
    public List<ByteOrder> getByteOrders() {
        return byteOrders;
    }

    /**
     * Returns the default block size.
     *
     * @return default block size
     */
    public int getDefaultBlockSize() {
        return defaultBlockSize;
    }

    /**
     * Returns the detected base offset, or -1 if unknown.
     *
     * @return base offset or -1
     */
    public long getBaseOffset() {
        return baseOffset;
    }
}
