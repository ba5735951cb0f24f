package com.dalranor.cartonly;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes drawables at the sizes the screens lay out.
 */
public class ImageUtility {

	private static BitmapFactory.Options bounds(Resources res, int id) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, id, options);
		return options;
	}

	/**
	 * Reads only the image's size and returns the factor that makes it width pixels wide.
	 */
	public static float decodeImageBounds(Resources res, int id, int width) {
		return width / (float) bounds(res, id).outWidth;
	}

	public static Bitmap decodeBitmap(Resources res, int id, float factor) {
		BitmapFactory.Options options = bounds(res, id);
		return decodeBitmapWidthHeight(res, id, Math.round(options.outWidth * factor),
				Math.round(options.outHeight * factor));
	}

	public static Bitmap decodeBitmapHeight(Resources res, int id, int height) {
		return decodeBitmapWidthHeight(res, id, getImageWidth(res, id, height), height);
	}

	public static Bitmap decodeBitmapWidthHeight(Resources res, int id, int width, int height) {
		Bitmap decoded = BitmapFactory.decodeResource(res, id);
		Bitmap scaled = Bitmap.createScaledBitmap(decoded, width, height, true);
		if (scaled != decoded)
			decoded.recycle();
		return scaled;
	}

	/**
	 * The width the image has at the given height, aspect kept.
	 */
	public static int getImageWidth(Resources res, int id, int height) {
		BitmapFactory.Options options = bounds(res, id);
		return Math.round(options.outWidth * height / (float) options.outHeight);
	}
}
