package cn.com.quavilia.rsmultipleserverupload.zxing;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The QR scan screen DeviceListActivity opens through IntentIntegrator; the embedded zxing CaptureActivity does the
 * scanning and returns the result.
 */
public class CustomCaptureActivity extends CaptureActivity {
}
