/*
 * Orders PileDataParser sections by their sectionId bytes, for sorting or sorted collections.
 */
package app.comm.protocol;

import java.util.Comparator;

public class SectionComparator implements Comparator<PileDataParser.Section> {
    /**
     * Shorter ids sort first; equal lengths compare byte by byte as signed values, so 0x80 sorts
     * before 0x01, and a null id on either side counts as equal.
     */
    private int compareBytes(byte[] left, byte[] right) {
        if (left == null ||right == null) {
            return 0;
        }
        if (left.length > right.length) {
            return 1;
        }
        else if (left.length < right.length) {
            return -1;
        }
        else {
            for (int i = 0; i < left.length; i++) {
                if (left[i] == right[i]) {
                    continue;
                }
                else if (left[i] > right[i]) {
                    return 1;
                }
                else {
                    return -1;
                }
            }
            return 0;
        }
    }

    @Override
    public int compare(PileDataParser.Section o1, PileDataParser.Section o2) {
        return compareBytes(o1.sectionId, o2.sectionId);
    }
}
