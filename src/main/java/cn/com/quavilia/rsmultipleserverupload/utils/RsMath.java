/*
 * Helpers for sample data. Three checks look for a WP2 or HPI tag in the file path, in the first
 * 16 header bytes, or in the path but not the header. JiFen takes 16-bit samples, removes their
 * offset, scales them and integrates them cumulatively. It then subtracts linear baseline ramps
 * chosen by deltaT and rescales the result so its largest magnitude becomes 16384. It works in
 * three 8190-point double buffers and calls GetZeroPos recursively to find where the integral
 * settles near zero. getMaxValue finds the largest magnitude and its index, and no state is kept
 * between calls.
 */
package cn.com.quavilia.rsmultipleserverupload.utils;

import cn.com.quavilia.rsmultipleserverupload.receive.BitConverter;

public class RsMath {

    /**
     * 是否波谱文件
     *
     * @param filePath 文件路径
     */
    public static boolean isWp2HpiData(String filePath) {

        // Case-insensitive substring test on the whole path, folder names included, so
        // "/x/run.hpi" gives true.
        String strTemp = filePath.toUpperCase();
        if (strTemp.contains("WP2") || strTemp.contains("HPI"))
            return true;
        else
            return false;
    }

    /**
     * 数据头(前16字节)是否含 WP2/HPI 标识
     */
    public static boolean is24Bit(byte[] bData) {

        String strTemp = BitConverter.BytesToString(bData, 0, 16).toUpperCase();
        if (strTemp.contains("WP2") || strTemp.contains("HPI"))
            return true;
        else
            return false;
    }

    /**
     * 16Bit 支援
     */
    public static boolean is16BitWp2HpiData(String filePath, byte[] bData) {

        String strTemp = filePath.toUpperCase();
        String strTemp1 = BitConverter.BytesToString(bData, 0, 16).toUpperCase();
        // True only when the path carries the tag and the header does not, that is, when
        // isWp2HpiData(filePath) holds and is24Bit(bData) does not.
        if (!strTemp1.contains("WP2") && !strTemp1.contains("HPI")
                && (strTemp.contains("WP2") || strTemp.contains("HPI")))
            return true;
        else
            return false;
    }

    /**
     * 积分数据
     *
     * @param isCus 是否客户IS数据
     * @param pstrSrc 16Bit数据
     * @param fPeak fPeak
     * @param dataLength pstrSrc数据有效长度
     * @param deltaT 间隔
     * @param isMachael 米制 or 英制
     */
    public static short[] JiFen(boolean isCus, short[] pstrSrc,
                                           float fPeak, int dataLength,
                                           float deltaT, boolean isMachael) {

        // Works on a copy so pstrSrc is untouched; entries at or beyond dataLength keep their
        // copied values in the result.
        short[] strDst = new short[pstrSrc.length];
        System.arraycopy(pstrSrc, 0, strDst, 0, pstrSrc.length);

        // All three buffers hold 8190 points, so dataLength must not exceed 8190.
        double[] data = new double[8190];
        double[] GaoBao = new double[8190];
        double[] Reflect = new double[8190];

        int BEGINPOINT = dataLength / 2 + 0;          //各前头的点数
        int bingjinKEND;
        // 830 when fPeak / deltaT < 1.2, otherwise 512; this is the fixed zero point for
        // non-customer data and is computed before deltaT is range-checked below.
        if ((fPeak / deltaT) < 1.2) {
            bingjinKEND = 830;
        }
        else {
            bingjinKEND = 512;
        }

        int ACOUNT;        //数据的前后头
        int CurDataBegin = BEGINPOINT + 0;
        // CurDataEND and ACOUNT both work out to dataLength (dataLength - half + half).
        // CurDataBegin starts at dataLength / 2 and is capped: 2048 gives 1024, which becomes 16,
        // while 100 keeps 50.
        int CurDataEND = ACOUNT = dataLength - BEGINPOINT + CurDataBegin;
        if (CurDataBegin > 64) {
            CurDataBegin = 16;
        }

        if (CurDataBegin < 0) CurDataBegin = 0;
        // dataLength 0 makes both bounds 0 and returns null.
        if (CurDataEND < 0) return null;
        if (CurDataEND <= CurDataBegin) return null;

        if (CurDataEND > dataLength) CurDataEND = dataLength;

        int i;
        double Eread = 0;

        // Offset is the mean of samples 2..21 (20 values), so pstrSrc needs at least 22 entries.
        for (i = 2; i < 22; i++) Eread = Eread + strDst[i];
        Eread = Eread / 20;

        // 去均值
        for (i = 0; i < CurDataEND; i++) data[i] = strDst[i] - Eread;

        for (i = 0; i < data.length; i++)
            Reflect[i] = GaoBao[i];

        // Metric scaling multiplies by 1000 * 9.81 / 100 = 98.1; the other branch multiplies by
        // 0.1.
        if (isMachael == true) {
            double coefficient = 100.0;
            for (i = 0; i < CurDataEND; i++) {
                if (strDst[i] == 0) { strDst[i] = 1; }
                Reflect[i] = data[i] * 1000 * 9.81f / coefficient;
            }
        } else
            for (i = 0; i < CurDataEND; i++) Reflect[i] = (data[i] * 10) / 100f;
        // GaoBao keeps the scaled samples, so the integration can read them while Reflect is
        // overwritten in place.
        for (i = 0; i < data.length; i++)
            GaoBao[i] = Reflect[i];

        // 积分
        for (i = CurDataBegin + 1; i < CurDataEND - 1; i++)
            Reflect[i] = Reflect[i - 1] + ((GaoBao[i - 1] + (GaoBao[i] * 4) + GaoBao[i + 1]) / 6);

        // The loop above adds (prev + 4*cur + next) / 6 of the scaled samples at each step,
        // starting from Reflect[CurDataBegin]; the last point has no right neighbour, so it adds
        // its own sample. This needs dataLength of at least 2.
        Reflect[CurDataEND - 1] = Reflect[CurDataEND - 2] + GaoBao[CurDataEND - 1];

        int Zeropoint = 0;

        // An out-of-range deltaT becomes 20, which selects the deltaT >= 8 correction.
        if (deltaT < 0 || deltaT > 200)
            deltaT = 20;

        int point1000 = 1000;       //变速点
        int point1020 = 1020;
        int point2020 = 2020;
        int point2040 = 2040;
        // deltaT of 8 or more gives a zero point and up to three ramps; strictly between 4 and 8
        // gives up to two ramps; 4 or less leaves the integral uncorrected.
        if (deltaT >= 8) {
            double fAmpMax;
            if (isCus)       //客户IS数据
            {
                fAmpMax = Math.abs(Reflect[0]);
                for (i = 1; i < dataLength; i++) {
                    if (fAmpMax < Math.abs(Reflect[i])) {
                        fAmpMax = Math.abs(Reflect[i]);
                    }
                }

                // First index from 800, in steps of 5, where the magnitude falls to 0.5% of the
                // peak.
                Zeropoint = GetZeroPos(Reflect, fAmpMax, dataLength, 800);
            } else {
                Zeropoint = bingjinKEND;
            }

            double ZeroData = 0;
            double TempData = 0;
            double TempData1 = 0;
            // Averages the 60 points centred on Zeropoint, then subtracts a ramp that is 0 at
            // index 80 and equals that mean at Zeropoint: Zeropoint 512 with a mean of 4.32 gives
            // a slope of 4.32 / 432 = 0.01.
            for (i = Zeropoint - 30; i < Zeropoint + 30; i++) ZeroData = ZeroData + Reflect[i];       //1000-0
            ZeroData = ZeroData / 60;
            for (i = 80; i < ACOUNT; i++)
                Reflect[i] = Reflect[i] - (ZeroData / (Zeropoint - 80)) * (i - 80);       //校正(1000-0), offset

            for (i = point1000; i < point1020; i++) TempData = TempData + Reflect[i];      //1000 点
            TempData1 = TempData / 20;
            TempData = TempData1;
            // Spreads the mean of points 1000..1019 from Zeropoint + 30 so it is fully removed at
            // 1010; with Zeropoint 512 the divisor is 1010 - 542 = 468.
            TempData1 = TempData1 / (point1020 - 10 - (Zeropoint + 30));
            for (i = Zeropoint + 30; i < ACOUNT; i++)
                Reflect[i] = Reflect[i] - TempData1 * (i - (Zeropoint + 30));

            // Only for more than 2040 points: the stored 1000..1019 mean plus the sum of points
            // 2020..2039 is divided by 20 and then by 1009 (2040 - 1021 - 10), and the result is
            // applied as a ramp from 1021 on.
            if (ACOUNT > point2040) {
                for (i = point2020; i < point2040; i++) TempData = TempData + Reflect[i];      //(2000+2020)点
                TempData1 = TempData / 20;
                TempData1 = TempData1 / (point2040 - (point1020 + 1) - 10);
                for (i = point1020 + 1; i < ACOUNT; i++)
                    Reflect[i] = Reflect[i] - TempData1 * (i - point1020 - 1);
            }
        } else {
            if (deltaT > 4 && deltaT < 8) {
                double TempData = 0;
                double TempData1 = 0;

                TempData = 0;                                                         //(1000+1020)点
                for (i = point1000; i < point1020; i++) TempData = TempData + Reflect[i];
                TempData1 = TempData / 20;
                TempData = TempData1;
                // 930 is 1010 - 80, so the ramp starting at 80 reaches the 1000..1019 mean near
                // point 1010.
                TempData1 = TempData1 / 930;
                for (i = 80; i < ACOUNT; i++)
                    Reflect[i] = Reflect[i] - TempData1 * (i - 80);

                if (ACOUNT > point2040) {
                    for (i = point2020; i < point2040; i++) TempData = TempData + Reflect[i];      //(2000+2020)点
                    TempData1 = TempData / 20;
                    TempData1 = TempData1 / (point2040 - (point1020 + 1) - 10);
                    for (i = point1020 + 1; i < ACOUNT; i++)
                        Reflect[i] = Reflect[i] - TempData1 * (i - point1020 - 1);
                }
            }
        }

        double data1 = 0;
        data1 = (float) Math.abs(Reflect[CurDataBegin]); //Strength Strat
        for (i = CurDataBegin + 1; i < CurDataEND; i++) {    //find max Strength
            if (Math.abs(Reflect[i]) > data1) {
                data1 = (float) Math.abs(Reflect[i]);
            }
        }

        // The divisor maps the largest magnitude in [CurDataBegin, CurDataEND) to 16384: a peak of
        // 8192 gives 0.5. The 0.0001 floor below keeps a flat trace from dividing by zero.
        data1 = (float) (data1 / 16384.0);        //max Strength

        if (data1 < 0.0001) data1 = 0.0001f;    //avoid dividing by zero

        for (i = 0; i < CurDataBegin; i++) strDst[i] = 0;
        for (i = CurDataBegin; i < CurDataEND; i++) strDst[i] = (short) (Reflect[i] / data1);

        // Output points below CurDataBegin, and from CurDataEND up to dataLength, are zero.
        for (i = CurDataEND; i < dataLength; i++) strDst[i] = 0;

        return strDst;
    }

    private static int GetZeroPos(double[] fValue, double fMaxValue, int hSize, int Pos) {
        // Moves Pos forward by 5 while |fValue[Pos]| is above 0.5% of fMaxValue and Pos < hSize -
        // 5. Each step adds a stack frame, roughly (hSize - Pos) / 5 of them.
        if (Math.abs(fValue[Pos]) > 0.005 * fMaxValue && Pos < hSize - 5)
            Pos = GetZeroPos(fValue, fMaxValue, hSize, Pos + 5);

        return (Pos);
    }

    public static int  [] getMaxValue(short[] data) {
        // Returns {largest |value|, index of its first occurrence}; null or empty input leaves
        // {Integer.MIN_VALUE, 0}. The strict < keeps the earliest index on ties, so {3, -5, 5}
        // gives {5, 1}.
        int[] rst = new int[2];
        rst[0] = Integer.MIN_VALUE;
        if (data == null)
            return rst;

        for (int i = 0; i < data.length; i++) {
            if (rst[0] < Math.abs(data[i])) {
                rst[0] = (short) Math.abs(data[i]);
                rst[1] = i;
            }
        }
        return rst;
    }

}
