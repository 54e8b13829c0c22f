package app.comm.protocol;

import java.util.Comparator;

public class SectionComparator implements Comparator<PileDataParser.Section> {
    private int compareBytes(byte[] b1, byte[] b2) {
        if (b1 == null ||b2 == null) {
            return 0;
        }
        if (b1.length > b2.length) {
            return 1;
        }
        else if (b1.length < b2.length) {
            return -1;
        }
        else {
            for (int i = 0; i < b1.length; i++) {
                if (b1[i] == b2[i]) {
                    continue;
                }
                else if (b1[i] > b2[i]) {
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
