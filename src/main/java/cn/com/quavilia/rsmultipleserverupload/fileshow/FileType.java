/*
 * Int constants: four file kinds numbered 0 to 3, and, in the nested ShowType, seven display modes
 * from 0x100 to 0x106, so values from the two sets never coincide.
 */
package cn.com.quavilia.rsmultipleserverupload.fileshow;

/**
 * 文件类型
 */

public class FileType {

    public final static int SB = 0;
    public final static int DC = 1;
    public final static int JZ = 2;
    public final static int UN = 3;


    public final static class ShowType {
        public final static int SB_BLT = 0x100;
        public final static int SB_BG = 0x101;
        public final static int SB_YXT = 0x102;
        public final static int SB_SSBFQX = 0x103;  //声速波幅曲线
        public final static int SB_PSD = 0x104;
        public final static int DC_WAVE = 0x105;    //动测波形显示
        public final static int UN = 0x106;         //未知类型
    }



}
