/*
 * Queries the device's external image store for JPEG and PNG images whose path contains "camera"
 * in any letter case, and groups them by parent folder. Within each group, items follow the query
 * order of newest modification first. The map itself has no defined key order, and a null cursor
 * yields an empty map.
 */
package cn.com.quavilia.rsmultipleserverupload.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class PhotoUtil {

	/**
	 * 按所在目录分组获取路径中含camera的图片
	 *
	 * @param context
	 * @return 目录路径到图片列表的映射
	 */
	public static HashMap<String,List<MediaBean>> getAllPhotoInfo(Context context) {
		List<MediaBean> mList = new ArrayList<>();
		HashMap<String,List<MediaBean>> mGruopMap = new HashMap<>();

		Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String[] projImage = new String[]{MediaStore.Images.Media._ID
				, MediaStore.Images.Media.DATA
				,MediaStore.Images.Media.SIZE
				,MediaStore.Images.Media.DISPLAY_NAME};
		Cursor cursor = context.getContentResolver().query(mImageUri,
				projImage,
				MediaStore.Images.Media.MIME_TYPE + "=? or "
						+ MediaStore.Images.Media.MIME_TYPE + "=? or "
						+ MediaStore.Images.Media.MIME_TYPE + "=?",
				new String[]{"image/jpeg", "image/jpg", "image/png"},
				MediaStore.Images.Media.DATE_MODIFIED + " desc");

		if(cursor!= null){
			while (cursor.moveToNext()){
				String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));

				if(!path.toLowerCase().contains("camera")){
					continue;
				}

				// Integer division truncates to whole kilobytes: 1500 bytes become 1, and anything
				// under 1024 becomes 0.
				int size = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.SIZE))/1024;
				String name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
				MediaBean item = new MediaBean(MediaBean.ContentType.Image,path,size,name);
				mList.add(item);

				File parentFile = new File(path).getParentFile();
				// requireNonNull throws if the stored path has no parent, such as a bare file
				// name.
				String key = Objects.requireNonNull(parentFile).getAbsolutePath();
				// The first item of a folder creates that folder's list; later items are appended
				// in cursor order.
				if(mGruopMap.containsKey(key)){
					List<MediaBean>value = mGruopMap.get(key);
					if(value != null){ value.add(item); }

				}else{
					List<MediaBean> value = new ArrayList<>();
					value.add(item);
					mGruopMap.put(key,value);
				}
			}
			cursor.close();
		}
		return mGruopMap;
	}
}
