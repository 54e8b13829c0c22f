/*
 * Orders sections by the bytes of their SectionId for sorting.
 */
package cn.com.quavilia.rsmultipleserverupload.utils;

import cn.com.quavilia.rsmultipleserverupload.domain.SbTcpTemp;

import java.util.Comparator;

public class SectionComparator implements Comparator<SbTcpTemp.Section> {
    @Override
    public int compare(SbTcpTemp.Section o1, SbTcpTemp.Section o2) {
        return compareByteArray(o1.SectionId, o2.SectionId);
    }

    /**
     * A longer array sorts after a shorter one; equal lengths compare bytes as signed values, so
     * 0x80 sorts before 0x01. A null on either side counts as equal.
     */
    private int compareByteArray(byte[] b1,byte[] b2)
    {
        if(b1!=null && b2!=null){
            if(b1.length>b2.length) return 1;
            else if(b1.length<b2.length) return -1;
            else{
                for(int i=0;i<b1.length;i++){
                    if(b1[i]==b2[i]){continue;}
                    else if(b1[i]>b2[i]){return 1;}
                    else return -1;
                }
            }
        }
        return 0;
    }
}
