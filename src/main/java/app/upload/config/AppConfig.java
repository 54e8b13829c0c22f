/*
 * Compile-time build constants: a release build with debug off, the package name, version code 1
 * and version name "1.0".
 */
package app.upload.config;

public final class AppConfig {
    public static final boolean DEBUG = false;
    public static final String PACKAGE_NAME = "cn.com.quavilia.rs_normal_upload";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
