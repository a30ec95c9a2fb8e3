/*
 * Encrypts an ASCII string with AES in ECB mode under a 16-byte key with no cipher padding, and
 * decrypts it back. doEncrypt pads the plaintext with zero bytes up to a multiple of 16. doDecrypt
 * removes every trailing zero byte after decrypting, so the two methods work as a pair. Text that
 * itself ends in NUL characters loses them on the way back.
 */
package com.cyrobex.tdlink.bm.util;

import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AES128Utils 
{		
	private static final String TAG = "AES128Utils";
	public static byte[] doEncrypt(byte[] oriKey, String mainData)
	{
		// Only a non-null key of the wrong length is rejected here. A null key goes on to
		// SecretKeySpec, and its exception is wrapped in a RuntimeException by the catch below.
		if( (oriKey!=null) && (oriKey.length!=16) ){
			throw new RuntimeException("key length must be 16");
		}
		
		try {			
			byte[] plainByte = mainData.getBytes("ASCII");
			// Rounds the length up to a whole number of blocks, filled with zeros. For example, 20
			// bytes becomes 32 and 16 stays 16.
			byte[] realPlainByte = new byte[ (int) ( Math.ceil(1.0*plainByte.length/16)*16 ) ];
			for (int i=0;i<plainByte.length;i++)
			{
				realPlainByte[i]=plainByte[i];
			}
			
			SecretKeySpec rawKey = new SecretKeySpec(oriKey, "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, rawKey);
			
			return cipher.doFinal(realPlainByte);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			throw new RuntimeException(e);
		}		
	}

	public static String doDecrypt(byte[] oriKey, byte[] mainDataEnc)
	{
		if( (oriKey!=null) && (oriKey.length!=16) ){
			throw new RuntimeException("key length must be 16");
		}
		
		try {
			// 使用金鑰來解密上方的資料
			SecretKeySpec rawKey = new SecretKeySpec(oriKey, "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, rawKey);
			// NoPadding needs input whose length is a multiple of 16. Any other length makes
			// doFinal throw, and that exception is rethrown as a RuntimeException.
			byte[] cipherData = cipher.doFinal(mainDataEnc);
			// 尋找第一個 0
			int endPos = 0;
			// Scans backward for the last non-zero byte. endPos stays 0 when every byte is zero,
			// which gives an empty string.
			for (int i=(cipherData.length -1);i>=0;i--)
			{
				if( cipherData[i]!=0 )
				{
					endPos = i+1;
					break;
				}
			}
			// 只將非 0 的 byte 保留
			byte[] validCipherData = new byte[endPos];
			for (int j=0; j<endPos; j++)
			{
				validCipherData[j]=cipherData[j];
			}
			return new String(validCipherData, "ASCII");
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			throw new RuntimeException(e);
		}		
	}	
}
