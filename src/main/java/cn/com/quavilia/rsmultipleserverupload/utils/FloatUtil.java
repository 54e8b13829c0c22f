/*
 * Rounds a double to a fixed number of decimal places, from one to six, returning either text or a
 * float. The to*PointString methods format with the default locale's symbols, so the decimal
 * separator may be a comma. The to*PointFloat methods format with Locale.ROOT so that
 * Float.parseFloat can read the text back.
 */
package cn.com.quavilia.rsmultipleserverupload.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class FloatUtil {

	/**
	 * DecimalFormat rounds HALF_EVEN, and the leading 0 in the pattern forces an integer digit:
	 * 0.25 becomes "0.2" and .5 becomes "0.5".
	 */
	public static String toOnePointString(double aFloat){
		DecimalFormat onePointformat = new DecimalFormat("0.0");	//精确到一位小数
		return onePointformat.format(aFloat);
	}
    public static String toTwoPointString(double aFloat){
		DecimalFormat twoPointformat = new DecimalFormat("0.00");	//精确到两位小数
        return twoPointformat.format(aFloat);
    }
	public static String toThreePointString(double aFloat){
		DecimalFormat threePointformat = new DecimalFormat("0.000");	//精确到三位小数
		return threePointformat.format(aFloat);
	}
	public static String toFourPointString(double aFloat){
		DecimalFormat fourPointformat = new DecimalFormat("0.0000");	//精确到四位小数
		return fourPointformat.format(aFloat);
	}
	public static String toFivePointString(double aFloat){
		DecimalFormat fivePointformat = new DecimalFormat("0.00000");	//精确到五位小数
		return fivePointformat.format(aFloat);
	}
	public static String toSixPointString(double aFloat){
		DecimalFormat sixPointformat = new DecimalFormat("0.000000");	//精确到六位小数
		return sixPointformat.format(aFloat);
	}
	/**
	 * The rounded text is parsed back into a float, so the result has only float precision: 0.1 is
	 * stored as the nearest float, not exactly one tenth.
	 */
	public static float toOnePointFloat(double aFloat){
		DecimalFormat onePointformat = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.ROOT));	//精确到一位小数
		return Float.parseFloat(onePointformat.format(aFloat));
	}
	public static float toTwoPointFloat(double aFloat){
		DecimalFormat twoPointformat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.ROOT));	//精确到两位小数
		return Float.parseFloat(twoPointformat.format(aFloat));
	}
	public static float toThreePointFloat(double aFloat){
		DecimalFormat threePointformat = new DecimalFormat("0.000", new DecimalFormatSymbols(Locale.ROOT));	//精确到三位小数
		return Float.parseFloat(threePointformat.format(aFloat));
	}
	public static float toFourPointFloat(double aFloat){
		DecimalFormat fourPointformat = new DecimalFormat("0.0000", new DecimalFormatSymbols(Locale.ROOT));	//精确到四位小数
		return Float.parseFloat(fourPointformat.format(aFloat));
	}
	public static float toFivePointFloat(double aFloat){
		DecimalFormat fivePointformat = new DecimalFormat("0.00000", new DecimalFormatSymbols(Locale.ROOT));	//精确到五位小数
		return Float.parseFloat(fivePointformat.format(aFloat));
	}
	public static float toSixPointFloat(double aFloat){
		DecimalFormat sixPointformat = new DecimalFormat("0.000000", new DecimalFormatSymbols(Locale.ROOT));	//精确到六位小数
		return Float.parseFloat(sixPointformat.format(aFloat));
	}
}
