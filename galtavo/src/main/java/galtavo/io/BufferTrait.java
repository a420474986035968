package galtavo.io;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Binds a behaviour for buffers.
 *
 */
public class BufferTrait {
    public static ByteOrder flip(ByteOrder order) {
        // Anything other than BIG_ENDIAN, null included, gives BIG_ENDIAN.
        return ByteOrder.BIG_ENDIAN.equals(order) ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
    }

    public static ByteBuffer flipOrder(ByteBuffer bb) {
        // Changes the order of bb itself and returns that same buffer.
        return bb.order(flip(bb.order()));
    }

    public static ByteOrder parseOrder(String orderStr) {
        if (orderStr == null) return ByteOrder.nativeOrder();
        String orderstr = orderStr.toLowerCase();
        // The match is a case-insensitive prefix: "L" or "little" gives LITTLE_ENDIAN, "BIG" gives
        // BIG_ENDIAN, "nat" gives native order. LITTLE is tested first. A null string gives native
        // order.
        if ("littleendian".startsWith(orderstr)) return ByteOrder.LITTLE_ENDIAN;
        if ("bigendian".startsWith(orderstr)) return ByteOrder.BIG_ENDIAN;
        if ("native".startsWith(orderstr)) return ByteOrder.nativeOrder();
        throw new IllegalArgumentException("Unknown byte order `" + orderStr + "'");
    }

    public static <B extends Buffer> B empty(B buffer) {
        buffer.position(0).limit(0);
        return buffer;
    }

    /**
     * Copies n bytes from a buffer to another, indicating absolute positions in source and target, without changing
     * the positions of the buffers.
     * @param src       Source buffer
     * @param soff      Start position in source buffer
     * @param trg       Target buffer
     * @param toff      Start position in target buffer
     * @param n         Number of bytes which will be copied
     */
    public static void copy(ByteBuffer src, int soff, ByteBuffer trg, int toff, int n) {
        // Absolute get and put leave both positions unchanged. With soff 2 and n 3, bytes 2, 3 and
        // 4 go to toff, toff+1 and toff+2. An n of 0 or less copies nothing.
        int slimit = soff + n;
        int i = soff, j = toff;
        while (i < slimit) trg.put(j++, src.get(i++));
    }


    public static int put(ByteBuffer trg, ByteBuffer src) {
        // src is limited temporarily so trg.put cannot overflow trg. With 4 bytes remaining in trg
        // and 10 in src, 4 are copied and both positions advance by 4. src keeps its limit.
        int toCopy = Math.min(trg.remaining(), src.remaining());
        int limit = src.limit();
        src.limit(src.position() + toCopy);
        trg.put(src);
        src.limit(limit);
        return toCopy;
    }

    public static ByteBuffer put(ByteBuffer bb, int[] src) {
        return put(bb, src, 0, src.length);
    }

    public static ByteBuffer put(ByteBuffer bb, int[] src, int off, int len) {
        // Relative putInt advances the position by 4 per int, in the buffer's byte order.
        for (int i = 0; i < len; ++i) bb.putInt(src[off + i]);
        return bb;
    }

    public static ByteBuffer get(ByteBuffer bb, int[] src) {
        return get(bb, src, 0, src.length);
    }

    public static ByteBuffer get(ByteBuffer bb, int[] src, int off, int len) {
        // Fills src from the buffer. The name src stands even though the array is written.
        for (int i = 0; i < len; ++i) src[off + i] = bb.getInt();
        return bb;
    }
}
