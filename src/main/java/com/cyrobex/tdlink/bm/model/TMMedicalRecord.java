/*
 * Decodes a 13-byte temperature packet into a unit flag, presence flags, a Celsius value and an
 * optional timestamp. The constructor does all the parsing, and any other length leaves every
 * field at its default. It also serializes the timestamp as 8 big-endian epoch milliseconds, which
 * getBuffer returns.
 */
package com.cyrobex.tdlink.bm.model;

import com.taidoc.pclinklibrary.constant.PCLinkLibraryEnum;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TMMedicalRecord {
	/**
	 * Bit masks tested against the first byte of the packet.
	 */
	private final int HTS_MEAS_FLAG_TEMP_UNITS_BIT = 1;
	private final int HTS_MEAS_FLAG_TIME_STAMP_BIT = (1 << 1);	
	private final int HTS_MEAS_FLAG_TEMP_TYPE_BIT = (1 << 2);
	
	private List<Byte> mBuffer;
	private List<Byte> mTimeBuffer;
	
	private boolean temp_in_fahr_units;
	private boolean time_stamp_present;
	private boolean temp_type_present;
	private float temp_in_celsius;
	private Date time_stamp;
	private PCLinkLibraryEnum.MeasurementType temp_type;
	
	public TMMedicalRecord(byte[] value){	
		mBuffer = new ArrayList<Byte>();	
		for(byte b : value){
			mBuffer.add(b);
		}
		// Layout: flags, three little-endian mantissa bytes, an exponent byte, two year bytes,
		// then month, day, hour, minute, second and a type byte.
		if(mBuffer.size() == 13){
			byte flags = mBuffer.get(0);
			int mantissaLow = mBuffer.get(1);
			// Bytes from the list are sign-extended, so masking turns for example -56 back into
			// 200 before shifting.
			if(mantissaLow < 0){
				mantissaLow = mBuffer.get(1) & 0xFF;
			}
			int mantissaMiddle = mBuffer.get(2);
			if(mantissaMiddle < 0){
				mantissaMiddle = mBuffer.get(2) & 0xFF;
			}
			int mantissaHigh = mBuffer.get(3);
			if(mantissaHigh < 0){
				mantissaHigh = mBuffer.get(3) & 0xFF;
			}
			// For bytes 0x72, 0x0E, 0x00 the mantissa is 114 + 14·256 = 3698.
			float mantissa = mantissaLow + (mantissaMiddle << 8) + (mantissaHigh << 16);
			// The sign of the exponent byte is discarded, so both 2 and -2 give a divisor of 100;
			// with mantissa 3698 that yields 36.98.
			float exponent = (int)Math.pow(10,Math.abs(mBuffer.get(4)));
			int year = mBuffer.get(5) + (mBuffer.get(6) << 8) + 2000;
			byte month = mBuffer.get(7);
			byte day = mBuffer.get(8);
			byte hour = mBuffer.get(9);
			byte minute = mBuffer.get(10);
			byte second = mBuffer.get(11);
			byte type = mBuffer.get(12);
			
			temp_in_fahr_units = (flags & HTS_MEAS_FLAG_TEMP_UNITS_BIT) == HTS_MEAS_FLAG_TEMP_UNITS_BIT;
			time_stamp_present = (flags & HTS_MEAS_FLAG_TIME_STAMP_BIT) == HTS_MEAS_FLAG_TIME_STAMP_BIT;
			temp_type_present = (flags & HTS_MEAS_FLAG_TEMP_TYPE_BIT) == HTS_MEAS_FLAG_TEMP_TYPE_BIT;
			temp_in_celsius = mantissa / exponent;
			if(year!=0){
				Calendar c = Calendar.getInstance();
	        	// Calendar months start at 0, hence month - 1; milliseconds keep the value from
	        	// the current time returned by getInstance.
	        	c.set(year, month - 1, day, hour, minute, second);
	        	time_stamp = c.getTime();
			}
			
			temp_type = PCLinkLibraryEnum.MeasurementType.Ear;
			
			//serialize
			mTimeBuffer = new ArrayList<Byte>();
			if(time_stamp != null){
				// ByteBuffer writes longs big-endian, so the first byte of the buffer is the most
				// significant.
				byte[] bytes = ByteBuffer.allocate(8).putLong(time_stamp.getTime()).array();
				for(int i = 0; i < bytes.length; i++){
					mTimeBuffer.add(bytes[i]);
				}
			}		
			
		}
	}
	
	/**
	 * Copies the serialized timestamp into a new array: 8 bytes when a timestamp was decoded,
	 * otherwise empty.
	 */
	public byte[] getBuffer(){
		byte[] data = new byte[mTimeBuffer.size()];
		for(int i = 0;i<mTimeBuffer.size(); i++){
			data[i] = mTimeBuffer.get(i);
		}
		return data;
	}
	
	public boolean getTempInFahrUnits(){
		return temp_in_fahr_units;
	}
	
	public boolean getTimeStampPresent(){
		return time_stamp_present;
	}
	
	public boolean getTempTypePresent(){
		return temp_type_present;
	}
	
	public float getTempInCelsius(){
		return temp_in_celsius;
	}
	
	public Date getTimeStamp(){
		return time_stamp;
	}
	
	public PCLinkLibraryEnum.MeasurementType getTempType(){
		return temp_type;
	}
}
