/*
 * Vector whose searches require its elements to be sorted by the same ItemComparator that is
 * passed in. findFirst calls binarySearch repeatedly to reach the earliest of several equal items,
 * and getUnchecked reads the backing array directly.
 */
import java.util.Vector;

public final class SortedVector extends Vector {

    public SortedVector(final int initial, final int increments) {
        super(initial, increments);
    }

    /**
     * Returns the lowest index of an item equal to given, or binarySearch's negative code when
     * there is none. Each round searches only below the last hit: with equal items at 2, 3 and 4,
     * hits at 3 and then 2 end when the search of 0 to 1 misses, returning 2.
     */
    public final synchronized int findFirst(final Object given, final ItemComparator func) {
        int seekPosition = binarySearch(given, func, 0, -1);
        int lastPosition;
        if (seekPosition > 0) {
            // Keep searching lower indices while matches are found
            do {
                lastPosition = seekPosition;
                seekPosition = binarySearch(given, func, 0, seekPosition - 1);
            } while (seekPosition > 0 && (lastPosition > seekPosition));
        } else {
            lastPosition = seekPosition;
        }
        return (seekPosition == 0) ? 0 : lastPosition;
    }

    /**
     * Searches from start to end inclusive; a negative start means 0, and a negative or too-large
     * end means the last element. Returns the match index or -(insertion point + 1), so an empty
     * vector gives -1.
     */
    public final synchronized int binarySearch(final Object o, final ItemComparator c, int start, int end) {
        int lower = (start < 0) ? 0 : start;
        int upper = (end < 0 || end > (elementCount - 1)) ? (elementCount - 1) : end;
        while (lower <= upper) {
            final int mid = (lower + upper) >> 1;

            int loop = c.compare(o, elementData[mid]);

            if (loop > 0) {
                lower = mid + 1;
            } else if (loop >= 0) {
                return mid;
            } else {
                upper = mid - 1;
            }
        }
        return -(lower + 1);  // key not found.
    }

    /**
     * Reads the backing array without Vector's size check or lock, so only the array capacity
     * bounds the index.
     */
    public final Object getUnchecked(int i) throws ArrayIndexOutOfBoundsException {
        return elementData[i];
    }

}
