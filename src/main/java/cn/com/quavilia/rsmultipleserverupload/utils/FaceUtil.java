/*
 * Decodes an image file and reports whether Android's FaceDetector finds a face in it with
 * confidence of at least 0.3. The detector and result array are static and shared by every call,
 * so the detector is rebuilt only when a bitmap's size differs from the previous one.
 */
package cn.com.quavilia.rsmultipleserverupload.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.FaceDetector;
import android.util.Log;

public class FaceUtil {
    private static final int FACE_MAX = 10;
    private static FaceDetector.Face[] faces =
            new FaceDetector.Face[FACE_MAX];
    private static FaceDetector detector;
    private static int initWidth;
    private static int initHeight;

    public static boolean hasHumanFace(String picturePath) {
        if (picturePath.equals("")) {
            return false;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = false;
        // FaceDetector only accepts RGB_565 bitmaps, so this config is required for findFaces to
        // work.
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap picture = BitmapFactory.decodeFile(picturePath, opts);
        if (picture == null) {
            return false;
        }

        // The detector is reused as long as the image size stays the same
        if (detector == null || picture.getWidth() != initWidth || picture.getHeight() != initHeight) {
            detector = new FaceDetector(picture.getWidth(), picture.getHeight(), FACE_MAX);
            initWidth = picture.getWidth();
            initHeight = picture.getHeight();
        }

        // Clears slots left from the previous image so stale faces cannot be counted.
        for (int i = 0; i < FACE_MAX; i++) {
            faces[i] = null;
        }
        // Fills faces from index zero and returns how many were found, at most FACE_MAX.
        int numberOfFaces = detector.findFaces(picture, faces);
        if(numberOfFaces > 0){
            for (int i = 0; i < numberOfFaces; i++) {
                if (faces[i] == null) {
                    continue;
                }
                Log.i("人脸检测", "准确率  "+ faces[i].confidence());
                // A face at 0.25 is skipped, while one at 0.3 returns true.
                if(faces[i].confidence() >= 0.3f) {
                    return true;
                }
            }
        }else{
            return false;
        }
        return false;
    }
}
