/*
 * Works out how many bits a value's magnitude needs, optionally plus one sign bit, with helpers
 * that size several values together by their largest absolute value.
 */
package org.lanreren.bits;

/**
 * Counts the number of bits required to store a given value.
 */
public final class BitCounter {
    public static int bitsFor(boolean nSigned, long value) {
        // Zero needs no bits, even when a sign bit is requested.
        if (value == 0) return 0;
        
        // A value needs ceil(log2(value + 1)) bits; e.g. 5 gives ceil(2.585) = 3, and with nSigned
        // one more, 4.
        int result = (int)Math.ceil(Math.log(value + 1) / Math.log(2)) + (nSigned ? 1 : 0);
        // For value -1 the logarithm is negative infinity and the cast sum is negative, so it is
        // clamped to zero here.
        if (result < 0) return 0;
        
        return result;
    }
    
    public static int bitsForFour(boolean nSigned, long i0, long i1, long i2, long i3) {
        return bitsFor(true, Math.max(Math.max(Math.max(Math.abs(i0), Math.abs(i1)), Math.abs(i2)), Math.abs(i3)));
    }
    
    private static int bitsForSix(boolean nSigned, long i0, long i1, long i2, long i3, long i4, long i5) {
        return bitsFor(nSigned,
                Math.max(Math.max(Math.max(Math.max(Math.max(Math.abs(i0), Math.abs(i1)), Math.abs(i2)), Math.abs(i3)), Math.abs(i4)), Math.abs(i5)));
    }
    
    private static int bitsForEight(boolean nSigned, long i0, long i1, long i2, long i3, long i4, long i5, long i6, long i7) {
        // Only the largest magnitude is passed on, so each input fits in the returned width.
        return bitsFor(nSigned,
                Math.max(Math.max(Math.max(Math.max(Math.max(Math.max(Math.max(Math.abs(i0), Math.abs(i1)), Math.abs(i2)), Math.abs(i3)), Math.abs(i4)), Math.abs(i5)), Math.abs(i6)),
                         Math.abs(i7)));
    }
    
    private static int bitsForPair(boolean nSigned, long i0, long i1) {
        return bitsFor(nSigned, Math.max(Math.abs(i0), Math.abs(i1)));
    }
}
