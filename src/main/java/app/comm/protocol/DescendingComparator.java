/*
 * Orders wave records by depth, largest first: a greater depth sorts before a smaller one, and
 * equal depths compare as 0.
 */
package app.comm.protocol;

import java.util.Comparator;

public class DescendingComparator implements Comparator<PileDataParser.WaveRecord> {

    @Override
    public int compare(PileDataParser.WaveRecord o1, PileDataParser.WaveRecord o2) {
        if (o1.depth > o2.depth) {
            return -1;
        } else if (o1.depth < o2.depth) {
            return 1;
        } else {
            return 0;
        }
    } // compare
} // DescendingComparator
