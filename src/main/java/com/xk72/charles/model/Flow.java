package com.xk72.charles.model;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Accumulates observed sizes at points in time into a time-sorted run of buckets, each holding a
 * start, an end and a summed size. recordObservation either merges an observation into a nearby
 * bucket or appends or inserts a new one, using gap and span limits that loosen as the arrays
 * grow. getData and writeExternal read only the used prefix of the three parallel arrays, up to
 * pos.
 */
public class Flow implements Externalizable {

    /**
     * An observation more than maxGap after a bucket's end, or more than maxSpan times cap after
     * its start, opens a new bucket in startsNewBucket.
     */
    private static int maxSpan = 5000;
    private static int maxGap = 1000;
    
    /**
     * Slot i of each array describes one bucket; slots above pos are spare capacity, and the
     * starting length is 2.
     */
    private volatile long[] bucketStart = new long[2];
    private volatile long[] bucketEnd = new long[bucketStart.length];
    private volatile long[] dataSize = new long[bucketEnd.length];

    /**
     * Index of the last used bucket; -1 means nothing has been recorded yet.
     */
    private volatile int pos = -1;

    private static final byte FORMAT_VERSION = 1;


    public synchronized List<LongTriple> getData() {
        List<LongTriple> result = new ArrayList<LongTriple>();
        for (int i = 0; i <= pos; ++i) {
            result.add(new LongTriple(bucketStart[i], bucketEnd[i], dataSize[i]));
        }
        return result;
    }

    public void recordObservation(long startTime, int size) {
        if (size <= 0) return;
        
        if (pos < 0) {
            startBucket(startTime, size, 0);
            pos = 0;
            return;
        }        
        else if (startsNewBucket(pos, startTime, size)) {
            growIfFull();
            int p = pos + 1;
            startBucket(startTime, size, p);
            pos = p;
            return;
        }
        else if (precedesBucket(pos, startTime)) {
            int p = pos;
            while (p > 0 && precedesBucket(p - 1, startTime)) --p;   // rewind the search pointer
            if (p > 0 && !startsNewBucket(p - 1, startTime, size)) {
                addToBucket(startTime, size, p - 1);
            }
            else {
                // The shift and fill happen under the same lock that getData and writeExternal
                // take, so those readers do not see half-shifted arrays.
                synchronized(this) {
                    insertBucket(p);
                    startBucket(startTime, size, p);
                }
            }
        }
        else {
            int p = pos;
            addToBucket(startTime, size, p);
        }
    }

    private void growIfFull() {
        // Doubles all three arrays together once every slot is used, for example from 2 to 4 when
        // a third bucket is needed.
        if (pos + 1 == dataSize.length) {   // need to grow the arrays
            bucketStart = Arrays.copyOf(bucketStart, bucketStart.length << 1);
            bucketEnd = Arrays.copyOf(bucketEnd, bucketEnd.length << 1);
            dataSize = Arrays.copyOf(dataSize, dataSize.length << 1);
        }        
    }

    private void addToBucket(long startTime, int size, int p) {
        dataSize[p] += size;
        if (startTime > bucketEnd[p]) bucketEnd[p] = startTime;
    }

    private void startBucket(long startTime, long size, int p) {
        bucketStart[p] = startTime;
        bucketEnd[p] = startTime;
        dataSize[p] = size;
    }

    private boolean startsNewBucket(int p, long startTime, long size) {
        if (startTime < bucketEnd[p] + 10) return false;   // no need to start a new bucket
        if (startTime > bucketEnd[p] + maxGap) return true;

        // With the starting length 2, cap is 1; at 32 slots it is 2 and at 64 slots it is 3, which
        // stretches both the span limit and the merge measure.
        int cap = 1 + dataSize.length / 32;  // the span limit grows as more buckets are allocated

        if (startTime > bucketStart[p] + maxSpan * cap) return true;

        double gap = startTime - bucketEnd[p];
        // Large sizes close together merge. A bucket total of 10000, a new size of 1000, cap 1 and
        // gap 20 give 10,000,000 / 400 = 25000, which is over 20000, so the observation merges. At
        // gap 30 the measure is about 11111, so a new bucket starts. The gap here is at least 10,
        // so it is never zero.
        double measure = (double) size * dataSize[p] * cap / (gap * gap);
        if (measure > 20000) return false;
        return true;
    }

    private boolean precedesBucket(int p, long startTime) {
        if (startTime < bucketStart[p]) return true;
        return false;
    }

    private void insertBucket(int p) {
        growIfFull();
        // Shifts buckets p through pos one slot right to free slot p, which the caller then fills.
        int len = pos + 1 - p;
        if (len > 0) {
            System.arraycopy(bucketStart, p, bucketStart, p + 1, len);
            System.arraycopy(bucketEnd, p, bucketEnd, p + 1, len);
            System.arraycopy(dataSize, p, dataSize, p + 1, len);
        }
        ++pos;
    }

    private void removeBucket(int p) {
        int len = pos + 1 - p;
        if (len > 0) {
            System.arraycopy(bucketStart, p, bucketStart, p - 1, len);
            System.arraycopy(bucketEnd, p, bucketEnd, p - 1, len);
            System.arraycopy(dataSize, p, dataSize, p - 1, len);
        }
        --pos;
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeByte(FORMAT_VERSION);

        synchronized(this) {
            int n = pos + 1;
            out.writeInt(n);

            for (int i = 0; i < n; ++i) {
                out.writeLong(bucketStart[i]);
                out.writeLong(bucketEnd[i]);
                out.writeLong(dataSize[i]);
            }
        }
    }

    /**
     * Arrays are sized exactly to the count (at least one slot), so the next appended bucket
     * triggers growth.
     */
    public void readExternal(ObjectInput in) throws IOException {
        byte v = in.readByte();
        if (v != FORMAT_VERSION) throw new IllegalStateException("Unrecognised serialised format");

        int n = in.readInt();
        bucketStart = new long[Math.max(n, 1)];
        bucketEnd = new long[bucketStart.length];
        dataSize = new long[bucketEnd.length];

        for (int i = 0; i < n; ++i) {
            bucketStart[i] = in.readLong();
            bucketEnd[i] = in.readLong();
            dataSize[i] = in.readLong();
        }
        // A count of 0 leaves pos at -1, the same empty state as a new Flow.
        pos = n - 1;
    }
}
