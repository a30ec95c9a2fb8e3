/*
 * Uploads measurement records that are still pending in the local database to a remote telehealth
 * server, one POST per record, and reports progress to an Android Handler.
 * uploadMedicalRecordToTeleHealthSystem reads the target URL, gateway id and saved device info and
 * loads the pending rows. It then takes one of two paths: plain HTTP through Apache HttpClient
 * with optional AES-128 bodies, or HTTPS through HttpsURLConnection. For each row, getUploadParam
 * builds a CRLF-joined key=value body. processHttpPost or processHttpsPost sends it and splits the
 * reply into status, group, patient and data-system ids. isUploadSuccessful then decides whether
 * the DAO marks the row uploaded. Device ids that get the NoMappingAccount status collect in the
 * shared m2002DevIds list, which turns into an UploadException with code 2002 after the loop.
 */
package com.cyrobex.tdlink.bm.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;

import com.cyrobex.tdlink.bm.R;
import com.cyrobex.tdlink.bm.UploadRecordService;
import com.cyrobex.tdlink.bm.constant.DbConst;
import com.cyrobex.tdlink.bm.constant.TDLinkEnum;
import com.cyrobex.tdlink.bm.dao.MedicalRecordDao;
import com.cyrobex.tdlink.bm.dao.TeleHealthSystemURLDao;
import com.cyrobex.tdlink.bm.exception.UploadException;
import com.cyrobex.tdlink.bm.model.TeleHealthSystemUrl;
import com.cyrobex.tdlink.bm.util.AES128Utils;
import com.cyrobex.tdlink.bm.util.DateUtils;
import com.cyrobex.tdlink.bm.util.MySSLSocketFactory;
import com.cyrobex.tdlink.bm.util.MySSLSocketFactory2;
import com.cyrobex.tdlink.bm.util.SharePreferencesUtils;
import com.taidoc.pclinklibrary.constant.PCLinkLibraryEnum;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;

public class TeleHealthService  {

	/**
	 * Captured when the class loads, before setHttpsFactory replaces the default verifier, so the
	 * replacement can delegate to the platform's own host check instead of calling itself.
	 */
	private static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();
	private MedicalRecordDao mMedicalRecordDao;
	private TeleHealthSystemURLDao mTeleHealthSystemURLDao;
	/**
	 * Both DAOs share the given database: the record DAO supplies pending rows and marks them
	 * uploaded, and the URL DAO lists the configured servers.
	 */
	public TeleHealthService(SQLiteDatabase db) 
	{
		mMedicalRecordDao=new MedicalRecordDao(db);	
		mTeleHealthSystemURLDao=new TeleHealthSystemURLDao(db);	 
	}
	/**
	 * Device ids that got the NoMappingAccount status during the latest upload run. It is public
	 * and reset at the start of each run, so a caller can still read it after catching the 2002
	 * UploadException.
	 */
	public List<String> m2002DevIds;

	/**
	 * Checks only the TELEHEALTH_URL entry. It returns UnknownURL when the text is empty,
	 * InvalidURL when it fails Android's WEB_URL pattern, and NoError otherwise.
	 */
	public TDLinkEnum.UploadParamErrorCode checkUploadParams(
			Map<String ,Object> mapDatas)
	{		
				
		TDLinkEnum.UploadParamErrorCode uploadParamErrorCode=TDLinkEnum.UploadParamErrorCode.NoError;
	
		// String.valueOf turns a missing key into the text "null". That text is not empty, so a
		// map without TELEHEALTH_URL goes to the pattern check rather than the UnknownURL branch.
		String strTeleHealthUrl=String.valueOf(mapDatas.get("TELEHEALTH_URL"));
		
		if (uploadParamErrorCode.equals(TDLinkEnum.UploadParamErrorCode.NoError))
		{
			if (!TextUtils.isEmpty(strTeleHealthUrl ))
			{						
				if (strTeleHealthUrl==null || strTeleHealthUrl.length()==0)
				{
					uploadParamErrorCode=TDLinkEnum.UploadParamErrorCode.InvalidURL;
				}
				else if (!Patterns.WEB_URL.matcher(strTeleHealthUrl).matches())
				{
					uploadParamErrorCode=TDLinkEnum.UploadParamErrorCode.InvalidURL;
				}
			}
			else
			{
				uploadParamErrorCode=TDLinkEnum.UploadParamErrorCode.UnknownURL; 
			}
		}
		
		return uploadParamErrorCode;
	}
	/**
	 * The upload method expects a list of this type under the TELE_HEALTH_SYSTEM_URL key, where
	 * the plain-HTTP path looks up per-server encryption settings.
	 */
	public List<TeleHealthSystemUrl> findTeleHealthUrlInfo() 
	{
		return mTeleHealthSystemURLDao.findTeleHealthInfo();
	}
	
	/**
	 * Returns five daily time settings as strings keyed by their preference names. Any setting not
	 * stored falls back to its default, e.g. GET_UP_TIME becomes "07:00".
	 */
	public static  Map<String, String> getTimeMap(Context c)
	{
		Map<String, String> mapTime = new HashMap<String, String>();		
		
		Object objGetUpTime=SharePreferencesUtils.getValueFromSharedPreferences(c, "GET_UP_TIME", "07:00");		
		mapTime.put("GET_UP_TIME", String.valueOf(objGetUpTime));
		
		Object objBreakfastTime=SharePreferencesUtils.getValueFromSharedPreferences(c, "BREAKFAST_TIME", "08:00");
		mapTime.put("BREAKFAST_TIME", String.valueOf(objBreakfastTime));
		
		Object objLunchTime=SharePreferencesUtils.getValueFromSharedPreferences(c, "LUNCH_TIME", "12:00");
        mapTime.put("LUNCH_TIME", String.valueOf(objLunchTime));
        
        Object objDinnerTime=SharePreferencesUtils.getValueFromSharedPreferences(c, "DINNER_TIME", "18:00");
        mapTime.put("DINNER_TIME", String.valueOf(objDinnerTime));
        
        Object objSleepTime=SharePreferencesUtils.getValueFromSharedPreferences(c, "SLEEP_TIME", "23:00");
        mapTime.put("SLEEP_TIME", String.valueOf(objSleepTime));
	       
		return mapTime;
	}
	/**
	 * Runs one upload pass. It sends MESSAGE_STATE_UPLOADING before any network work, then hands
	 * off to the HTTP or HTTPS loop, which send the later progress and end messages. All
	 * exceptions propagate to the caller.
	 */
	public void uploadMedicalRecordToTeleHealthSystem(		
			HashMap<String, Object> mapUpload,
			Handler handler,
			boolean isUploadModifyRecord,
			Context c)	
			throws IOException, NoSuchAlgorithmException,
			KeyManagementException, Exception 
	{		
		// Resets the shared list so device ids from an earlier run can't raise a 2002 error in
		// this one; both upload loops add to it.
		if (m2002DevIds==null) m2002DevIds=new ArrayList<String>();
		else m2002DevIds.clear();

		String strTelehealthUrl=String.valueOf(mapUpload.get("TELEHEALTH_URL"));
		
		String strGatewayId=String.valueOf(mapUpload.get("GATEWAY_ID"));
		
		// Only the plain-HTTP path reads this list, to find the entry whose URL equals the target
		// text exactly.
		List<TeleHealthSystemUrl> teleHealthSystemUrls=(List<TeleHealthSystemUrl>)mapUpload.get("TELE_HEALTH_SYSTEM_URL");
				
		boolean isEncryption=false;
		byte[] baEncryptionKey=null;		
							
		// Fixed gateway type written into every request body as GatewayType.
		String strGatewayType="I_BM_A";
		// CRLF both joins the request's key=value lines and splits the server's reply into fields.
		final String SEPARATOR="\r\n";
	  	  
		// Device id and type of the last record the server accepted. The loops compare each row's
		// device with them and rewrite these preferences when it changes.
		String strDeviceId=SharePreferencesUtils.getValueFromSharedPreferences(c, "DEVICE_ID", "").toString();
		String strDeviceType=SharePreferencesUtils.getValueFromSharedPreferences(c, "DEVICE_TYPE", "").toString();

		handler.sendEmptyMessage(UploadRecordService.MESSAGE_STATE_UPLOADING);
		
		// isUploadModifyRecord is passed to the DAO to choose which pending rows come back.
		// getUploadParam then sends any row whose status column is 2 as ModifyData.
		List<Object[]> listObjects = mMedicalRecordDao.findNotUploadedMedicalRecord(isUploadModifyRecord);
		
		// getParams returns [HttpParams, connect timeout ms, read timeout ms] in that order; the
		// casts below depend on it.
		List<Object> listParams=getParams(c);		
		HttpParams httpParams=(HttpParams)listParams.get(0);
		int iWriteTimeOut=(Integer)listParams.get(1);
		int iReadTimeOut=(Integer)listParams.get(2);
		
		// Only the protocol picks the path. https goes to HttpsURLConnection without body
		// encryption, and anything else goes to HttpClient with optional AES. Text that URL can't
		// parse throws MalformedURLException, which propagates.
		URL url = new URL(strTelehealthUrl);
		String strProtocol = url.getProtocol();
		if (!strProtocol.toLowerCase(Locale.US).equals("https"))
		{
			// The first entry whose URL matches exactly supplies the encryption flag and key. With
			// no match, the request is sent unencrypted unless one of the host checks below
			// applies.
			for (TeleHealthSystemUrl teleHealthSystemUrl : teleHealthSystemUrls) {
				if (teleHealthSystemUrl.getUrl().equals(strTelehealthUrl))
				{
					isEncryption=teleHealthSystemUrl.isEncryption();
					baEncryptionKey=teleHealthSystemUrl.getEncryptionKey();
					break;
				}
			}		
				
			// These host checks override whatever the table said. The more specific URL text is
			// tested first because it also contains the host tested in the else-if; swapping them
			// would make this branch unreachable.
			if (strTelehealthUrl.contains("http://192.168.30.33/TDCareV1.07/"))
			{
				isEncryption=true;
				// A fixed 16-byte key, the length AES-128 requires.
				baEncryptionKey=new byte[] 
						{
						(byte)'P', (byte)'L', (byte)'A', (byte)'C', 
						(byte)'E', (byte)'H', (byte)'O', (byte)'L', 
						(byte)'D', (byte)'E', (byte)'R', (byte)'_', 
						(byte)'K', (byte)'E', (byte)'Y', (byte)'1'};
			}
			else  if (strTelehealthUrl.contains("192.168.30.33"))
			{
				isEncryption=true;
				baEncryptionKey=new byte[] {
						(byte)'P',(byte)'L',(byte)'A', (byte)'C',
						(byte)'E',(byte)'H',(byte)'O', (byte)'L',
						(byte)'D',(byte)'E',(byte)'R', (byte)'_', 
						(byte)'K',(byte)'E',(byte)'Y',(byte)'2',
						};	
			}
			// The "write" timeout from getParams becomes the connection timeout and the read
			// timeout becomes the socket timeout. The HTTPS path sets the same numbers directly on
			// its connection instead.
			HttpConnectionParams
			.setConnectionTimeout(httpParams, iWriteTimeOut);
			HttpConnectionParams.setSoTimeout(httpParams, iReadTimeOut); // read
			
			uploadMedicalRecordToTeleHealthSystemForHTTP(							
					handler,
					c,
					listObjects,					
					strTelehealthUrl,
					SEPARATOR,
					strGatewayType,
					strGatewayId,
					isEncryption,
					baEncryptionKey,
					httpParams,
					strDeviceId,
					strDeviceType);			
		}
		else
		{			
			uploadMedicalRecordToTeleHealthSystemForHTTPS(					
					handler,
					c,
					listObjects,
					strTelehealthUrl,
					SEPARATOR,
					strGatewayType,
					strGatewayId,
					strDeviceId,
					strDeviceType);			
		}	
	}
	/**
	 * Picks timeouts by the configured country. Taiwan gets 2*60*1000 = 120000 ms to connect, all
	 * others 3*10*1000 = 30000 ms, and the read timeout is 5000 ms everywhere. The returned
	 * HttpParams is still empty; the caller applies the timeouts to it.
	 */
	public List<Object> getParams(Context c)
	{
		List<Object> listParams=new ArrayList<Object>();
		HttpParams httpParams = new BasicHttpParams();
	
		int iWriteTimeOut=0;
		int iReadTimeOut=0;
		Locale locale = c.getResources().getConfiguration().locale;	
		
		// Compares only the country code, so any language with country TW, such as en_TW, gets the
		// longer timeout.
		boolean isTaiwanVersion=locale.getCountry().equals(Locale.TAIWAN.getCountry())?true:false;		

		if (isTaiwanVersion)
		{
			iWriteTimeOut=2*60*1000;
		}
		else
		{
			iWriteTimeOut=3*10*1000;
		} 
		iReadTimeOut=5*1000;	
		
		listParams.add(httpParams);
		listParams.add(iWriteTimeOut);
		listParams.add(iReadTimeOut);
		return listParams;
	}
	/**
	 * Non-SOAP overload: passes isSoap false, so the reply text is parsed.
	 */
	public List<Object> processHttpPost(			
			Context c,
			String strGroupId,
			String strPatientId,			
			String strTelehealthUrl,
			boolean isEncryption,
			byte[] baEncryptionKey,
			HttpParams httpParams,	
			String strPostContent,
			String SEPARATOR
			) throws IOException
	{	
		return processHttpPost(
				c,
				strGroupId,
				strPatientId,
				strTelehealthUrl,
				isEncryption,
				baEncryptionKey,
				httpParams,
				strPostContent,
				SEPARATOR,
				false);
	}
	/**
	 * Sends one POST through the client from MySSLSocketFactory and returns [HttpResponse, status,
	 * group id, patient id, data-sys id]. The incoming group and patient ids come back unchanged
	 * unless the reply has exactly four fields. Status and data-sys id stay "" when nothing is
	 * parsed.
	 */
	public List<Object> processHttpPost(			
			Context c,
			String strGroupId,
			String strPatientId,			
			String strTelehealthUrl,
			boolean isEncryption,
			byte[] baEncryptionKey,
			HttpParams httpParams,	
			String strPostContent,
			String SEPARATOR,
			boolean isSoap
			) throws IOException
	{
		List<Object> listPostResponse=new ArrayList<Object>();
		String strUploadStatus="";			
		String strDataSysId="";
		HttpPost post = new HttpPost(strTelehealthUrl);
			
		ByteArrayEntity byteArrayEntity=null;
		
		// The x-encryption header marks the body as AES-128, and the reply is then decrypted below
		// with the same key.
		if (isEncryption)
		{
			post.addHeader("x-encryption", "aes-128");
			byteArrayEntity=new ByteArrayEntity(
			AES128Utils.doEncrypt(
					baEncryptionKey, strPostContent));	
		}
		else
		{
			byteArrayEntity=new ByteArrayEntity(
					strPostContent.getBytes());
		}
		// On the request side, SOAP differs only in content type; SOAP replies are not parsed, so
		// status and ids come back as passed in or empty.
		if (isSoap)
		{
			byteArrayEntity.setContentType("application/soap+xml;charset=utf-8");	
		}
		else
		{
			byteArrayEntity.setContentType("text/plain;charset=US-ASCII");						
		}
		post.setEntity(byteArrayEntity);

		HttpClient client = MySSLSocketFactory
		.createMyHttpClient(httpParams);
		HttpResponse resp = null;
		try
		{
			resp = client.execute(post);
		}
		catch (ConnectTimeoutException cte)
		{
			// Rethrown as a new ConnectTimeoutException, so callers see the type but not the
			// original message or cause.
			throw new ConnectTimeoutException();
		}
				
		if (!isSoap)
		{
			if (!isEncryption)
			{				
				// A negative length means the size is unknown, so the body is still read. A known
				// length under 4 bytes is skipped and leaves the status empty, which
				// isUploadSuccessful treats as success when the HTTP code is 200.
				if (resp.getEntity().getContentLength() < 0
						|| resp.getEntity().getContentLength()>=4)
				{
					BufferedInputStream bis = new BufferedInputStream(resp.getEntity().getContent());
					// available() only sets the buffer's starting capacity; the loop reads byte by
					// byte until -1 and the buffer grows as needed.
					ByteArrayBuffer baf = new ByteArrayBuffer(bis.available());
					int iReadByte = 0;
					while ((iReadByte = bis.read()) != -1) {
						baf.append((byte) iReadByte);
					}					
					String strResult=new String(baf.toByteArray());
		            // Example: the reply "1\r\nG1\r\nP1\r\nD1" gives status "1", group G1, patient
		            // P1 and data-sys D1. A reply of just "1" sets only the status.
		            String[] parts=strResult.split( SEPARATOR );      
					try
		            {
		            	// The parse only checks that the first field is numeric and is done before
		            	// trimming, so " 1" fails it. A non-numeric body leaves the status empty,
		            	// and only a 404 is turned into UnknownHostException.
		            	int iUploadStatus=Integer.parseInt(parts[0]);
		            	strUploadStatus=parts[0].trim();
		            	if (parts.length==4){
			            	strGroupId=parts[1].trim();
			            	strPatientId=parts[2].trim();
			            	strDataSysId=parts[3].trim();
		            	}
		            }
		            catch(NumberFormatException e) 
		            {
			            if (resp.getStatusLine().getStatusCode()==HttpURLConnection.HTTP_NOT_FOUND)
			            {
			            	//if can not find telehealth url
			            	throw new UnknownHostException();
			            }
		            }        		
				}
			}
			else
			{
				// Encrypted replies skip the numeric check: the whole body is decrypted and its
				// first field is taken as the status without parsing.
				String strResult=AES128Utils.doDecrypt(baEncryptionKey, 
					EntityUtils.toByteArray(resp.getEntity()));
		        String[] parts=strResult.split( SEPARATOR );    
		        strUploadStatus=parts[0].trim();
		        if (parts.length==4){
		        	strGroupId=parts[1].trim();
                	strPatientId=parts[2].trim();
    	        	strDataSysId=parts[3].trim();
		        }        
			}            	
		}
		// Callers read this list by index, so the order of these adds is part of the contract.
		listPostResponse.add(resp);
		listPostResponse.add(strUploadStatus);
		listPostResponse.add(strGroupId);
		listPostResponse.add(strPatientId);
		listPostResponse.add(strDataSysId);
		return listPostResponse;		
	}
	/**
	 * Replaces the process-wide default socket factory and hostname verifier for every later
	 * HttpsURLConnection, not just this class's. The new verifier passes each check to the one
	 * saved in PLATFORM_HOSTNAME_VERIFIER.
	 */
	public void setHttpsFactory()
	{		
		HttpsURLConnection
		.setDefaultSSLSocketFactory(new MySSLSocketFactory2());
		
		HttpsURLConnection
		.setDefaultHostnameVerifier(new HostnameVerifier(){
				@Override
				public boolean verify(String hostname,
						SSLSession session) {						
					// the session's certificate must be issued for the host, as the platform checks it
					return PLATFORM_HOSTNAME_VERIFIER.verify(hostname, session);
			}
		});			
	}
	/**
	 * Non-SOAP overload: passes isSoap false, so the reply is split into status and ids.
	 */
	public List<Object> processHttpsPost(			
			Context c,
			String strGroupId,
			String strPatientId,
			String strTelehealthUrl,
			String strPostContent,
			String SEPARATOR) throws MalformedURLException, IOException
	{
		return processHttpsPost(
				c,
				strGroupId,
				strPatientId,
				strTelehealthUrl,
				strPostContent,
				SEPARATOR,
				false);
	}
	/**
	 * Sends one POST over HttpsURLConnection and returns [response code, status, group id, patient
	 * id, data-sys id, raw reply]. Unlike the HTTP variant it never encrypts, and it returns the
	 * raw reply text as a sixth element.
	 */
	public List<Object> processHttpsPost(			
			Context c,
			String strGroupId,
			String strPatientId,
			String strTelehealthUrl,
			String strPostContent,
			String SEPARATOR,
			boolean isSoap) throws MalformedURLException, IOException
	{      
		List<Object> listPostResponse=new ArrayList<Object>();
		int iCode = 0;
		String strUploadStatus = "";
		String strDataSysId = "";
		
        // POST
        HttpsURLConnection conn = null;  	        
		URL url = new URL(strTelehealthUrl);
		// The cast needs an https URL; the upload entry point only routes https URLs to this
		// method.
		conn=(HttpsURLConnection) url.openConnection();
			
        conn.setDoInput(true);  
        conn.setDoOutput(true); 
        conn.setUseCaches(false);	               
		conn.setRequestProperty("Connection", "Keep-Alive"); //"Keep-Alive"  Connection 屬性的值決定了客戶端或伺服器端是否在完成本次交互後保持連接，如果需要保持連接，則將 HTTP 請求發送到伺服器端，以允許客戶端在同一連接上執行後續請求。
        conn.setRequestProperty("Cache-Control", "no-cache"); //no-cache  Cache-Control 屬性的值決定了客戶端或伺服器端是否會使用緩存來滿足請求。無論請求或相應方標頭中存在 "pragma:no-cache"，通常都會將 Cache-Control 屬性的值設定為 "no-cache"。
        conn.setRequestMethod("POST");
        
        if (isSoap)
        {
            conn.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8"); 
        }
        else{
            conn.setRequestProperty("Content-Type", "text/plain;charset=US-ASCII");         	
        }
       
        // Repeats the country rule of getParams because this path doesn't use HttpParams: 120000
        // ms or 30000 ms to connect, and 5000 ms to read.
        Locale locale = c.getResources().getConfiguration().locale;	
        
		boolean isTaiwanVersion=locale.getCountry().equals(Locale.TAIWAN.getCountry())?true:false;		

        if (isTaiwanVersion)
        {
        	conn.setConnectTimeout(2*60*1000);	
        }
        else
        {
        	conn.setConnectTimeout(3*10*1000);
        } 
         
        conn.setReadTimeout(5*1000);		        
		
		// Opening the output stream starts the request, so every property and timeout must be set
		// above it. writeBytes keeps only the low 8 bits of each char; getUploadParam
		// Base64-encodes the Note, which keeps that field ASCII.
		DataOutputStream ds = new DataOutputStream(
				conn.getOutputStream());		
		ds.writeBytes(strPostContent);
		ds.flush(); 
		ds.close();  	
		
		// getInputStream throws an IOException for error status codes, and that exception
		// propagates out of the upload loop.
		InputStream is = new BufferedInputStream(conn.getInputStream());  
		BufferedReader buffer=new BufferedReader(new InputStreamReader(is));
		String strLine=null;
		StringBuilder sb=new StringBuilder();
		// readline
		while((strLine=buffer.readLine()) != null)
		{   
		// readLine drops line endings, so each line gets SEPARATOR added back. For example,
		// "1\nG1\nP1\nD1" becomes "1\r\nG1\r\nP1\r\nD1\r\n", which split turns into four parts
		// because it drops the trailing empty field.
		sb.append(strLine);    
		sb.append(SEPARATOR);
		}
		buffer.close();
		String strResult=sb.toString();   
		is.close(); 

		// Read after the body has been consumed; the connection keeps the code from the completed
		// exchange.
		iCode=conn.getResponseCode();
		conn.disconnect();		
		
		if (!isSoap)
		{		
	        String[] parts=strResult.split( SEPARATOR );    
	        
			try
	        {
	        	int iUploadStatus=Integer.parseInt(parts[0]);
	        	strUploadStatus=parts[0].trim();
	        	if (parts.length==4){
	            	strGroupId=parts[1].trim();
	            	strPatientId=parts[2].trim();
	            	strDataSysId=parts[3].trim();
	        	}
	        }
	        catch(NumberFormatException e) 
	        {
	        	 if (iCode==HttpURLConnection.HTTP_NOT_FOUND)
	        	 {
	            	//if can not find telehealth url
	            	throw new UnknownHostException();
	        	 }
	        }        	       	         
		}
		
		listPostResponse.add(iCode);
		listPostResponse.add(strUploadStatus);
		listPostResponse.add(strGroupId);
		listPostResponse.add(strPatientId);
		listPostResponse.add(strDataSysId);
		listPostResponse.add(strResult);
		
		return listPostResponse;	
	}
	/**
	 * Builds the request body for one row and returns [body, group id, patient id, data-sys id,
	 * device id, device type, record id]. Row indexes used: 0 id, 1 data type, 2 measure time ms,
	 * 4-6 floats, 7-8 ints, 9 slot, 10 device type, 11 device id, 12 status, 14-16 stored
	 * data-sys, group and patient ids, 17 extension id, 18 note.
	 */
	private List<Object> getUploadParam(
			String strTelehealthUrl,
			Context c,	
			Object[] objRecords,
			String SEPARATOR,
			String strGatewayType,
			String strGatewayId		
			)
	{
		int iRecordId=0;
		
		List<Object> listUploadParams=new ArrayList<Object>();
		
		Locale locale = c.getResources().getConfiguration().locale;	
		
		String strGroupId="";
		
		// The group defaults to CH023 only when the URL equals the first entry of
		// DbConst.TELE_HEALTH_URLS, and to BMM otherwise. A status-2 row replaces it with its
		// stored group.
		if (!strTelehealthUrl.equals(DbConst.TELE_HEALTH_URLS[0]))
		{
			strGroupId="BMM";
		}
		else
		{				
			strGroupId="CH023";
		}
		String strDataSysId="";				
						
		String strPatientId=SharePreferencesUtils.getValueFromSharedPreferences(c,
				"USERNAME", "").toString();
                
        String strFunctionName="AddNewData";	        	        
        int iRecStatus=Integer.valueOf(objRecords[12].toString()).intValue();
        // Status 2 marks a row that was uploaded before and then changed. It reuses the ids from
        // that first upload and is sent as ModifyData, which carries DataSysID and a single
        // DateTime line; new rows send separate Year to Second lines instead.
        if (iRecStatus==2)
        {	 
        	strDataSysId=objRecords[14].toString(); 
        	strGroupId=objRecords[15].toString(); 
        	strPatientId=objRecords[16].toString(); 
        	strFunctionName="ModifyData";	        	
        }
        iRecordId=Integer.parseInt(String.valueOf(objRecords[0]));
        int iDataType=Integer.parseInt(String.valueOf(objRecords[1]));	        
        Calendar calMeasureDateTime = Calendar.getInstance();
        long ldMeasureTime=Long.parseLong(String.valueOf(objRecords[2]));
        calMeasureDateTime.setTimeInMillis(ldMeasureTime);
        // Every numeric column is parsed, so a non-numeric value in any of them throws
        // NumberFormatException and stops the whole upload loop.
        float fValue1=Float.parseFloat(String.valueOf(objRecords[4]));
        float fValue2=Float.parseFloat(String.valueOf(objRecords[5]));		        
        float fValue3=Float.parseFloat(String.valueOf(objRecords[6]));	
        int iValue4=Integer.parseInt(String.valueOf(objRecords[7]));		        
        int iValue5=Integer.parseInt(String.valueOf(objRecords[8]));
        int iMeasureSlot=Integer.parseInt(String.valueOf(objRecords[9]));
        String strDeviceType=String.valueOf(objRecords[10]);
        String strDeviceId=String.valueOf(objRecords[11]);
        int iExtensionId=Integer.parseInt(String.valueOf(objRecords[17]));
        String strNote=(String)objRecords[18]; 	
		
		StringBuilder sb = new StringBuilder();
		sb.append("GatewayType=");
		sb.append(strGatewayType);
		sb.append(SEPARATOR);
		sb.append("GatewayID=");
		sb.append(strGatewayId);
		sb.append(SEPARATOR);
		sb.append("DeviceType=");
		sb.append(strDeviceType);
		sb.append(SEPARATOR);
		sb.append("DeviceID=");
		sb.append(strDeviceId);
		sb.append(SEPARATOR);     		
		// Base64 with NO_WRAP adds no line breaks, so a note containing CRLF can't split into
		// extra fields of the CRLF-delimited body.
		if (strNote!=null)
		{
			byte[] byteNote=strNote.getBytes();
			strNote=Base64.encodeToString(byteNote, Base64.NO_WRAP);						
			sb.append("Note=");
    		sb.append(strNote);
    		sb.append(SEPARATOR);					
		}
        if (strFunctionName.equals("ModifyData"))			       	      
        {
	        // For modifications, the GroupID and PatientID lines are sent only when the stored
	        // group id is non-empty.
	        if (!TextUtils.isEmpty(strGroupId))
	        {
				sb.append("GroupID=");
	            sb.append(strGroupId);        
	            sb.append(SEPARATOR);
	            sb.append("PatientID=");
	            sb.append(strPatientId);
	            sb.append(SEPARATOR);	            
	        }   

			boolean addMonthIndexOffset = false;
			String dateTime = DateUtils.getDateString(c,locale,
					calMeasureDateTime.getTime(), true,
					addMonthIndexOffset);
			
			sb.append("DateTime=");
			// DateTime comes from DateUtils.getUploadDateString applied to the measurement time.
			sb.append(DateUtils.getUploadDateString(calMeasureDateTime));
            sb.append(SEPARATOR);
        }                 
        else
        {
            sb.append("GroupID=");
            sb.append(strGroupId);        
            sb.append(SEPARATOR);
                  	        		              
            sb.append("PatientID=");
            sb.append(strPatientId);
            sb.append(SEPARATOR);
            
            int iYear=calMeasureDateTime.get(Calendar.YEAR);
            sb.append("Year=");
            sb.append(iYear);
            sb.append(SEPARATOR);

            // Calendar.MONTH counts from zero, hence the +1: a March measurement gives Month=3.
            // All fields use the default time zone from Calendar.getInstance.
            int iMonth=calMeasureDateTime.get(Calendar.MONTH)+1;
            sb.append("Month=");
            sb.append(iMonth);
            sb.append(SEPARATOR);

            int iDay=calMeasureDateTime.get(Calendar.DAY_OF_MONTH);
            sb.append("Day=");
            sb.append(iDay);                		                
            sb.append(SEPARATOR);

            int iHour=calMeasureDateTime.get(Calendar.HOUR_OF_DAY);
            sb.append("Hour=");
            sb.append(iHour);                	
            sb.append(SEPARATOR);

            int iMinute=calMeasureDateTime.get(Calendar.MINUTE);
            sb.append("Minute=");
            sb.append(iMinute);              
            sb.append(SEPARATOR);

            int iSecond=calMeasureDateTime.get(Calendar.SECOND);
            sb.append("Second=");
            sb.append(iSecond);                                
            sb.append(SEPARATOR);	            
        }
         
        sb.append("FunctionName=");
        sb.append(strFunctionName);
        sb.append(SEPARATOR);
        // Only status-2 rows carry a data-sys id, so new rows never get a DataSysID line.
        if (!TextUtils.isEmpty(strDataSysId))
        {	            
            sb.append("DataSysID=");
            sb.append(strDataSysId);
            sb.append(SEPARATOR);
        }        
        sb.append("DataType=");
        sb.append(iDataType);
        sb.append(SEPARATOR);   
        // Value1 is written only for ear and forehead types; no other value column goes into the
        // body.
        if (iDataType==PCLinkLibraryEnum.MeasurementType.Ear.getValue() ||
        	iDataType==PCLinkLibraryEnum.MeasurementType.ForHead.getValue())
        {        				        	
            sb.append("Value1=");
            sb.append(fValue1);
            sb.append(SEPARATOR);
        }        
        sb.append("ExtensionID=");
        sb.append(iExtensionId);
        sb.append(SEPARATOR);                     
        
        listUploadParams.add(sb.toString());
        listUploadParams.add(strGroupId);
        listUploadParams.add(strPatientId);
        listUploadParams.add(strDataSysId);
        listUploadParams.add(strDeviceId);
        listUploadParams.add(strDeviceType);
        listUploadParams.add(iRecordId);
        
        return listUploadParams;
	}
    /**
     * Posts each row in turn. On success it marks the row uploaded and may update the saved
     * device. Every row, passed or failed, raises the processed count and sends
     * MESSAGE_STATE_ONE_RECORD_UPLOAD_DONE. An IOException from any post ends the loop, leaving
     * earlier rows marked and later ones pending.
     */
    private void uploadMedicalRecordToTeleHealthSystemForHTTP(				
			Handler handler,			
			Context c,		
			List<Object[]> listObjects, 		
			String strTelehealthUrl,
			String SEPARATOR,
			String strGatewayType,
			String strGatewayId,
			boolean isEncryption,
			byte[] baEncryptionKey,
			HttpParams httpParams,
			String strDeviceId,
			String strDeviceType) throws ClientProtocolException, IOException,
			Exception {
		
		int intRecordSize = listObjects.size();	
		int iExceptionRecords=0;
		int iProcessRecords=0;
		if (intRecordSize > 0) {

			Iterator<Object[]> iteRecord = listObjects.iterator();
			List<Object> listUploadParams = null;
		
			String strGroupId="";
			String strPatientId="";
			String strDataSysId="";
			
			while (iteRecord.hasNext() ) {
				listUploadParams=getUploadParam(
						strTelehealthUrl,
						c,
						iteRecord.next(),
						SEPARATOR,
						strGatewayType,
						strGatewayId						
						);					
				
				String strPostContent = "";
				strPostContent = (String) listUploadParams.get(0);
				strGroupId = (String) listUploadParams.get(1);
				strPatientId = (String) listUploadParams.get(2);
				strDataSysId = (String) listUploadParams.get(3);
				String strRecordDeviceId=(String) listUploadParams.get(4);
				String strRecordDeviceType=(String) listUploadParams.get(5);
				int iRecordId=(Integer) listUploadParams.get(6);
			
				HttpResponse resp = null;
				String strUploadStatus = "";
				List<Object> listPostResponse=processHttpPost(
						c,
						strGroupId,
						strPatientId,
						strTelehealthUrl,
						isEncryption,
						baEncryptionKey,
						httpParams,
						strPostContent,
						SEPARATOR);
				resp = (HttpResponse)listPostResponse.get(0);
				strUploadStatus = (String)listPostResponse.get(1);
				// The reply's group and patient ids replace the local ones only when the local
				// ones are non-empty. The data-sys id is replaced whenever the reply has one.
				// processHttpPost echoes its inputs back when the reply lacks four fields.
				if (strGroupId.length()>0)
					strGroupId = (String)listPostResponse.get(2);	
				if (strPatientId.length()>0)
					strPatientId = (String)listPostResponse.get(3);	
				if (((String)listPostResponse.get(4)).length()>0)
					strDataSysId = (String)listPostResponse.get(4);	

	            if (isUploadSuccessful(
	            		resp.getStatusLine().getStatusCode(),
	            		strUploadStatus))
	            {
					// remember the device of the last uploaded record
					if (!strDeviceId.equals(strRecordDeviceId))
					{
						// Written only on success, so the preferences track the device of the most
						// recent accepted record. The local copy avoids rewriting them for
						// consecutive rows from the same device.
						SharePreferencesUtils.setValueToSharedPreferences(c,
								"DEVICE_ID", strRecordDeviceId);
						SharePreferencesUtils.setValueToSharedPreferences(c,
								"DEVICE_TYPE", strRecordDeviceType);	
						strDeviceId=strRecordDeviceId;
					}												
					
					// Stores the server's ids with the row, so a later change to it can be sent as
					// ModifyData.
					mMedicalRecordDao.updateMedicalRecordRecStatus(
							iRecordId,
							strDataSysId,
							strGroupId,
							strPatientId);							            	                       
	                iProcessRecords++;
	                
					if (iProcessRecords > 0) {
						// Counts processed, not successful, rows: with 5 rows and the second
						// failing, the messages report 1/5, 2/5 and so on up to 5/5.
						Bundle bundle = new Bundle();
						Message msg = handler.obtainMessage(UploadRecordService.MESSAGE_STATE_ONE_RECORD_UPLOAD_DONE);
						bundle.clear();
						bundle.putInt("UPLOAD_RECORD_SIZE",
								intRecordSize);
						bundle.putInt("UPLOAD_RECORDS",
								iProcessRecords);						
						msg.setData(bundle);						
						handler.sendMessage(msg);
					}				
	            }
	            else
	            {
	            	iExceptionRecords++;
	                
	            	// Each device is listed once, however many of its rows fail with
	            	// NoMappingAccount.
	            	if (strUploadStatus.equals(
	            			TDLinkEnum.UploadStatusEnum.NoMappingAccount.getValue()))
	                {
	            		if (!m2002DevIds.contains(strRecordDeviceId))
	            		{
	            			m2002DevIds.add(strRecordDeviceId);
	            		}	            	    
	                }	        
	                
					// Failed rows count as processed too, so the progress count always reaches the
					// total when the loop finishes.
					iProcessRecords++;
	            
					if (iProcessRecords > 0) {
						Bundle bundle = new Bundle();
						Message msg = handler.obtainMessage(UploadRecordService.MESSAGE_STATE_ONE_RECORD_UPLOAD_DONE);
						bundle.clear();
						bundle.putInt("UPLOAD_RECORD_SIZE",
								intRecordSize);
						bundle.putInt("UPLOAD_RECORDS",
								iProcessRecords);						
						msg.setData(bundle);						
						handler.sendMessage(msg);
					}
	            }
		   }	
       	  
		 // The 2002 exception takes priority: it is raised even when other rows succeeded, and
		 // before the all-failed check. Its message is the localized text, then each device id on
		 // its own CRLF line.
		 if (m2002DevIds!=null && m2002DevIds.size()>0)
		 {
			 StringBuffer sb=new StringBuffer();
			 sb.append(c.getResources().getString(R.string.upload_message_no_mapping_result2));
			 sb.append(SEPARATOR);

			 for (String strNoMappingDeviceId : this.m2002DevIds) {
				 sb.append(strNoMappingDeviceId);
				 sb.append(SEPARATOR);

			}

			 throw new UploadException(sb.toString(),2002,"");
		 }
		
		// When every row failed and none of the failures was NoMappingAccount, a bare Exception
		// with no message signals total failure.
		if (iExceptionRecords==intRecordSize)
		{
			throw new Exception();	                	
		}
		else
		{
                handler
                        .sendEmptyMessage(UploadRecordService.MESSAGE_STATE_UPLOAD_DONE);
		}	
		}
		else{				
			handler
			.sendEmptyMessage(UploadRecordService.MESSAGE_STATE_NO_RECORD_TO_UPLOAD);
		}
	}
	/**
	 * Same per-row flow, counting and end messages as the HTTP loop, but over HttpsURLConnection
	 * with no body encryption. The loop runs by count and takes one iterator element per pass.
	 */
	private void uploadMedicalRecordToTeleHealthSystemForHTTPS(				
			Handler handler,			
			Context c,		
			List<Object[]> listObjects, 		
			String strTelehealthUrl,
			String SEPARATOR,
			String strGatewayType,
			String strGatewayId,
			String strDeviceId,
			String strDeviceType
			) throws IOException, NoSuchAlgorithmException,
			KeyManagementException, Exception {
		// Must run before the first connection opens so every post here uses MySSLSocketFactory2
		// and the delegating verifier.
		setHttpsFactory();

		int intRecordSize = listObjects.size();	
		int iExceptionRecords=0;
		int iProcessRecords=0;
		if (intRecordSize > 0) {

			Iterator<Object[]> iteRecord = listObjects.iterator();
	for(int iRecordIndex=0;iRecordIndex<intRecordSize;iRecordIndex++)
	{
		int iRecordId=-1;
		String strPostContent = "";
		String strUploadStatus="";
		String strGroupId="";
		String strPatientId="";
		String strDataSysId="";
		String strRecordDeviceId="";
		String strRecordDeviceType="";			
			
		List<Object> listUploadParams = getUploadParam(
						strTelehealthUrl,
						c,
						iteRecord.next(),
						SEPARATOR,
						strGatewayType,
						strGatewayId
						);		
		strPostContent = (String) listUploadParams.get(0);
		strGroupId = (String) listUploadParams.get(1);
		strPatientId = (String) listUploadParams.get(2);
		strDataSysId = (String) listUploadParams.get(3);
		strRecordDeviceId=(String) listUploadParams.get(4);
		 strRecordDeviceType=(String) listUploadParams.get(5);		 
		 iRecordId=(Integer)listUploadParams.get(6);		

		int iCode = 0;
		
		List<Object> listPostResponse=processHttpsPost(c,
				strGroupId,
				strPatientId,
				strTelehealthUrl,
				strPostContent,
				SEPARATOR);
		
		// The HTTPS response list holds an Integer code where the HTTP one holds the HttpResponse.
		iCode = (Integer)listPostResponse.get(0);
		strUploadStatus = (String)listPostResponse.get(1);
		// The same merge rule as the HTTP loop: local group and patient ids are replaced only when
		// non-empty, and the data-sys id whenever the reply has one.
		if (strGroupId.length()>0)
			strGroupId = (String)listPostResponse.get(2);	
		if (strPatientId.length()>0)
			strPatientId = (String)listPostResponse.get(3);	
		if (((String)listPostResponse.get(4)).length()>0)
			strDataSysId = (String)listPostResponse.get(4);	
		
		if (isUploadSuccessful(iCode, strUploadStatus))
		{
			// remember the device of the last uploaded record
			if (!strDeviceId.equals(strRecordDeviceId))
			{
				// Preferences change only when an accepted record comes from a device other than
				// the one last saved.
				SharePreferencesUtils.setValueToSharedPreferences(c,
						"DEVICE_ID", strRecordDeviceId);
				SharePreferencesUtils.setValueToSharedPreferences(c,
						"DEVICE_TYPE", strRecordDeviceType);
				
				strDeviceId=strRecordDeviceId;
			}
			
			// Saves the server's ids with the row, marking it uploaded and ready for a later
			// ModifyData.
			mMedicalRecordDao.updateMedicalRecordRecStatus(
					iRecordId,
					strDataSysId,
					strGroupId,
					strPatientId);				
			iProcessRecords++;
			
			if (iProcessRecords > 0) {
				Bundle bundle = new Bundle();
				Message msg = handler.obtainMessage(UploadRecordService.MESSAGE_STATE_ONE_RECORD_UPLOAD_DONE);
				bundle.clear();
				bundle.putInt("UPLOAD_RECORD_SIZE",
						intRecordSize);
				bundle.putInt("UPLOAD_RECORDS",
						iProcessRecords);						
				msg.setData(bundle);						
				handler.sendMessage(msg);
			}
		}
		else
		{
			iExceptionRecords++;
			
		   	// Collects the device for the 2002 report; each id is added only once.
		   	if (strUploadStatus.equals(
		    			TDLinkEnum.UploadStatusEnum.NoMappingAccount.getValue()))
		    {
		    		if (!m2002DevIds.contains(strRecordDeviceId))
		    		{
		    			m2002DevIds.add(strRecordDeviceId);
		    		}	                  	    
		    }         					
						
					// Failed rows still advance progress, keeping the count aligned with the row
					// total.
					iProcessRecords++;
					
					if (iProcessRecords > 0) {
						Bundle bundle = new Bundle();
						Message msg = handler.obtainMessage(UploadRecordService.MESSAGE_STATE_ONE_RECORD_UPLOAD_DONE);
						bundle.clear();
						bundle.putInt("UPLOAD_RECORD_SIZE",
								intRecordSize);
						bundle.putInt("UPLOAD_RECORDS",
								iProcessRecords);						
						msg.setData(bundle);						
						handler.sendMessage(msg);
					}	
		}		
				
	}
				
		 // Checked before the all-failed test, so no-mapping devices always surface as
		 // UploadException 2002.
		 if (m2002DevIds!=null && m2002DevIds.size()>0)
		 {
				StringBuffer sb=new StringBuffer();
				sb.append(c.getResources().getString(R.string.upload_message_no_mapping_result2));
				sb.append(SEPARATOR);

			 for (String strNoMappingDeviceId : this.m2002DevIds) {
					sb.append(strNoMappingDeviceId);
					sb.append(SEPARATOR);
			}

		 throw new UploadException(sb.toString(),2002,"");
		 }
				
		 // A bare Exception only when every row failed; otherwise the caller gets
		 // MESSAGE_STATE_UPLOAD_DONE.
		 if (iExceptionRecords==intRecordSize)
		 {
				throw new Exception();	                	
		 }
		 else
		 {
				handler
				.sendEmptyMessage(UploadRecordService.MESSAGE_STATE_UPLOAD_DONE);
		 }	
		}	
		else
		{				
			handler
			.sendEmptyMessage(UploadRecordService.MESSAGE_STATE_NO_RECORD_TO_UPLOAD);
		}
	}	
	/**
	 * Requires HTTP 200. Then it accepts an empty status, DiarySuccessful, or a status other than
	 * NoMappingAccount that equals Successful, AlreadyExistRecord or MeasureDateFormatInvaild. An
	 * existing duplicate therefore counts as uploaded and gets marked in the database.
	 */
	public static boolean isUploadSuccessful(int iCode,String strUploadStatus)
	{
		boolean isUploadSuccessful=false;
       if (iCode==HttpURLConnection.HTTP_OK){
    	   // && binds tighter than ||, so this reads A || B || (not NoMapping && (Successful ||
    	   // AlreadyExist || DateInvalid)). Example: code 200 with the NoMappingAccount status
    	   // gives false, and code 500 with Successful gives false.
    	   if (strUploadStatus.length()==0
		    	    		||strUploadStatus
		    	    		.equals(TDLinkEnum.UploadStatusEnum.DiarySuccessful.getValue())
		    	    		|| !strUploadStatus
		    	    		.equals(TDLinkEnum.UploadStatusEnum.NoMappingAccount.getValue())&&
		    	    		(strUploadStatus
        					.equals(TDLinkEnum.UploadStatusEnum.Successful.getValue()) 
        					|| strUploadStatus
        					.equals(TDLinkEnum.UploadStatusEnum.AlreadyExistRecord.getValue())
        					|| strUploadStatus
        					.equals(TDLinkEnum.UploadStatusEnum.MeasureDateFormatInvaild.getValue())
        					)
               )
    	   {
    		   isUploadSuccessful=true;
    	   }
       }
	  return isUploadSuccessful;
	}
}
