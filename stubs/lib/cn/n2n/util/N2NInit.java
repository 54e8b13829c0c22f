// Plain stand-in for the n2n native loader (the N2N edge is a JNI library that can't be had here): there is no
// native library to load, so loadLib only logs.
package cn.n2n.util;

import android.util.Log;

public class N2NInit {

    public static void loadLib() {
        Log.d("N2NInit", "stand-in: no native n2n library to load");
    }
}
