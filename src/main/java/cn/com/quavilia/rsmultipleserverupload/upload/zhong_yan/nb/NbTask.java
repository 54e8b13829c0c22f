/*
 * Declares a class with no fields or methods; only its implicit default constructor exists.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.zhong_yan.nb;

public class NbTask {
}
