package com.ss.android.gallery.funny.thread;

import com.ss.android.gallery.funny.data.Picture;

import java.util.ArrayList;

/**
 * 该接口用于回调，将数据传递出去。
 */
public interface GalleryQueryListener<E> {

	/**
	 * 数据获取完毕后回调该接口将数据一同传出去
	 * 
	 * @param success
	 *            是否获取成功
	 * @param data
	 *            数据
	 * @param extra
	 *            附加数据
	 */
	void onDataReceived(boolean success, ArrayList<Picture> data,
			E extra);
}
