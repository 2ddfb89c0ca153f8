/**
 * Two-object int comparison that ListPanel hands to SortedVector.findFirst for letter search.
 */
public interface ItemComparator {

    public int compare(Object src, Object dst);
}
