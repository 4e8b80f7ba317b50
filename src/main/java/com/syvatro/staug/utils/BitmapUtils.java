/*
 * Helpers for reusing bitmap memory when decoding, and for estimating a bitmap's memory from its
 * dimensions and pixel config.
 */
package com.syvatro.staug.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BitmapUtils
{
	@Inject
	public BitmapUtils()
	{
	}

	public BitmapFactory.Options createOptionsToRecycle(Bitmap inBitmap, int inSampleSize)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inBitmap = inBitmap;
		options.inSampleSize = inSampleSize;
		// Reusing inBitmap requires a mutable bitmap. An inSampleSize of 2 decodes at half the
		// width and half the height.
		options.inMutable = true;
		return options;
	}

	public int getEstimatedBitmapSizeInBytes(int width, int height)
	{
		return getEstimatedBitmapSizeInBytes(width, height, Bitmap.Config.ARGB_8888);
	}

	public int getEstimatedBitmapSizeInBytes(int width, int height, Bitmap.Config bmpConfig)
	{
		// For example, 100 by 50 at ARGB_8888 gives 100 * 50 * 4 = 20000 bytes. The product is an
		// int, so it wraps for results above Integer.MAX_VALUE.
		return width * height * getBytesPerPixel(bmpConfig);
	}

	public int getBytesPerPixel(Bitmap.Config bmpConfig)
	{
		int bytesPerPixel;
		switch (bmpConfig)
		{
			case ALPHA_8:
				bytesPerPixel = 1;
				break;

			case RGB_565:
				bytesPerPixel = 2;
				break;

			case ARGB_4444:
				// counted as 4 bytes per pixel from KitKat on
				bytesPerPixel = 2;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				{
					bytesPerPixel = 4;
				}
				break;

			case ARGB_8888:
				bytesPerPixel = 4;
				break;

			default:
				throw new IllegalArgumentException("Unsupported config: " + bmpConfig);
		}
		return bytesPerPixel;
	}
}
