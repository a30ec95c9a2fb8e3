/*
 * Converts between raw 3-byte-per-pixel RGB buffers, PNG-encoded bytes and Android Bitmaps.
 */
package com.cyrobex.tdlink.bm.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public class BlobUtils
{			
	public static Bitmap byteArrayToBitmap(byte[] imageRaw, int width, int height)
	{	
		int[] rgb = new int[imageRaw.length/3];
		int noOfPixels = rgb.length;
		Bitmap returnBmp = null;
		
		// The pixel count must equal width*height. For example, a 2x2 image needs 12 bytes, and 1
		// to 2 extra bytes past a multiple of 3 are dropped by the division above.
		if (noOfPixels != (width * height) )
		{
			throw new ArrayStoreException();
		}
		else
		{
			for (int i=0; i<(imageRaw.length - 2); i+=3)
			{				
					// Packs R, G and B into one ARGB int with alpha fixed at 255, so every pixel
					// is opaque.
					rgb[i/3] = (255 & 0xFF) << 24 | 
							(imageRaw[i] & 0xFF) << 16 | 
							(imageRaw[i+1] & 0xFF) << 8 | 
							(imageRaw[i+2] & 0xFF);	
			}
			returnBmp = Bitmap.createBitmap(rgb, width, height, Bitmap.Config.ARGB_8888);
		}
		
		return returnBmp;
	}
	
	public static byte[] bitmapToByteArray(Bitmap bitmap)
	{		
	    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	    //將 Bitmap 壓縮成 PNG 編碼，品質為 100%進行儲存
	    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
	    // PNG is lossless, so the quality argument of 100 has no effect on the output.
	    byte[] myByteArray = outputStream.toByteArray();

	    Bitmap bmp = BitmapFactory.decodeByteArray(myByteArray, 0, myByteArray.length);
	    return myByteArray;
	}	
}
