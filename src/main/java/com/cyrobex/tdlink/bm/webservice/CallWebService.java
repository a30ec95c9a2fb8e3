/*
 * Posts a request body to the data-interchange service in the background and reduces the reply to
 * semicolon-separated name=value pairs or an "Error:..." string. The constructor resolves the
 * endpoint and opens the database for TeleHealthService. doInBackground posts through
 * TeleHealthService, checks the status and parses the reply XML twice: the envelope first, then
 * the XML text held inside DataInterchangeResult. onPostExecute hands the outcome kept in mResult
 * to the listener on the UI thread.
 */
package com.cyrobex.tdlink.bm.webservice;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.cyrobex.interfaces.CallWebServiceListener;
import com.cyrobex.tdlink.bm.constant.DbConst;
import com.cyrobex.tdlink.bm.service.TeleHealthService;
import com.cyrobex.tdlink.bm.util.DbHelper;
import com.cyrobex.tdlink.bm.util.SharePreferencesUtils;

import java.io.StringReader;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CallWebService extends AsyncTask<String, Integer, String> {
	private SQLiteDatabase mDb;
	private DbHelper mDbHelper;
	private TeleHealthService mTeleHealthService;
	private final int TIMEOUT = 10000;
	private final String METHOD_NAME, URL, mCalledID, mFuncID, mContent;
	private final CallWebServiceListener mHandler;
	private Context mContext;

	/**
	 * Set only when a result is produced, so a successful reply that yields no pair leaves it
	 * null.
	 */
	private Object mResult;

	/**
	 * Errors travel as Error:<code> or Error:<code>:<detail>, and the listener splits them on the
	 * colon to tell them apart.
	 */
	public static final String ERROR_XML_PARSE = "ERROR_XML_PARSE";
	public static final String ERROR_UNKNOW = "ERROR_UNKNOW";
	public static final String ERROR_CONNECTION_TIMEOUT = "ERROR_CONNECTION_TIMEOUT";
	public static final String ERROR_RESPONSE_CODE = "ERROR_RESPONSE_CODE";

	public CallWebService(Context context, String calledID, String methodName,
			String funcID, String content,
			CallWebServiceListener callWebServiceHandler) {
		mContext = context;
		// 開啟資料庫
		mDbHelper = DbHelper.getDbHelper(mContext);
		// Opened on the thread that builds the task and handed to the TeleHealthService created
		// next.
		mDb = mDbHelper.openDb();

		mTeleHealthService = new TeleHealthService(mDb);

		String realUrl = SharePreferencesUtils.getValueFromSharedPreferences(
				mContext, "TEMP_TELEHEALTH_URL", "").toString();
		// Keeps only the part before /DeliverData, so <base>/DeliverData/... becomes <base>, to
		// which the service path is added below; a value without /DeliverData is used whole.
		if (realUrl.contains("/DeliverData"))
			realUrl = realUrl.substring(0, realUrl.indexOf("/DeliverData"));

		mCalledID = calledID;
		mFuncID = funcID;
		mContent = content;

		METHOD_NAME = methodName;
		URL = realUrl + "/WebService/WS_DataInterchangeService.asmx";

		mHandler = callWebServiceHandler;
	}

	/**
	 * Appends a DOM subtree to nodeData as name=value; pairs in document order. A node with
	 * several children recurses into each. A node with exactly one child emits its own name and
	 * that child's value, empty when the child is an element, then recurses into the child. A
	 * childless node adds nothing. Example: QueryResult holding ReCode with text 0 and ReMsg with
	 * text OK yields ReCode=0;ReMsg=OK;.
	 */
	private String getNodeData(Node root, String nodeData) {
		if (root != null && root.getChildNodes().getLength() > 0) {
			if (root.getChildNodes().getLength() > 1) {
				for (int i = 0; i < root.getChildNodes().getLength(); i++) {
					nodeData = getNodeData(root.getChildNodes().item(i),
							nodeData);
				}
			} else {
				String nodeName = root.getNodeName();
				Node childNode = root.getChildNodes().item(0);
				String value = childNode.getNodeValue();

				nodeData = nodeData
						+ String.format("%s=%s;", nodeName, value == null ? ""
								: value);

				if (childNode.getChildNodes().getLength() > 0)
					nodeData = getNodeData(childNode, nodeData);
			}
		}
		return nodeData;
	}

	@Override
	protected String doInBackground(String... param) {
		try {
			String soapResult = "";
			String strURL = URL + "?op=" + METHOD_NAME;

			boolean isFirstSiteUrl = false;
			String realUrl = SharePreferencesUtils
					.getValueFromSharedPreferences(mContext,
							"TEMP_TELEHEALTH_URL", "").toString();
			// Compares the whole stored URL, not the trimmed base, to choose which fixed
			// identifier string goes to the post methods.
			if (!realUrl.equals(DbConst.TELE_HEALTH_URLS[0])) {
				isFirstSiteUrl = false;
			} else {
				isFirstSiteUrl = true;
			}

			String deviceIdentifier;
			if (isFirstSiteUrl)
				deviceIdentifier = "studioatw";
			else
				deviceIdentifier = "bmmgm";

			String uid = SharePreferencesUtils.getValueFromSharedPreferences(
					mContext, "TEMP_USERNAME", "").toString();

			// Read by position: 0 holds the HttpParams, 1 the connection timeout and 2 the socket
			// timeout, and the timeouts are applied only on the plain HTTP path.
			List<?> valueList = mTeleHealthService.getParams(mContext);
			HttpParams httpParameters = (HttpParams) valueList.get(0);
			int connectionTimeout = (Integer) valueList.get(1);
			int soTimeout = (Integer) valueList.get(2);
			String xmlStr = null;
			String statusMessage = null;
			int httpCode = -1;
			String urlProtocol = new URL(strURL).getProtocol();

			// The endpoint's scheme chooses the transport; the HTTPS list carries the status code,
			// status message and body at positions 0, 1 and 5.
			if (urlProtocol.toLowerCase(Locale.US).equals("https")) {
				mTeleHealthService.setHttpsFactory();

				List<Object> responseList = mTeleHealthService
						.processHttpsPost(mContext, deviceIdentifier, uid,
								strURL, mContent, "\r\n", true);

				httpCode = (Integer) responseList.get(0);
				statusMessage = (String) responseList.get(1);
				xmlStr = (String) responseList.get(5);
			} else {
				// Set Connection & Socket TimeOut
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						connectionTimeout);
				HttpConnectionParams.setSoTimeout(httpParameters, soTimeout);

				List<Object> responseList = mTeleHealthService.processHttpPost(
						mContext, deviceIdentifier, uid, strURL, false, null,
						httpParameters, mContent, "\r\n", true);

				// On this path position 0 holds the HttpResponse itself, from which the code and
				// body are read.
				HttpResponse response = (HttpResponse) responseList.get(0);
				statusMessage = (String) responseList.get(1);
				httpCode = response.getStatusLine().getStatusCode();
				xmlStr = EntityUtils.toString(response.getEntity());
			}

			boolean isUploadSuccess = TeleHealthService.isUploadSuccessful(
					httpCode, statusMessage);

			if (isUploadSuccess) {
				try {
					DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
							.newInstance();
					DocumentBuilder documentBuilder = documentBuilderFactory
							.newDocumentBuilder();

					InputSource inStream = new InputSource();
					inStream.setCharacterStream(new StringReader(xmlStr));

					Document document = documentBuilder.parse(inStream);

					NodeList nodeList = document
							.getElementsByTagName("DataInterchangeResult");
					Node fileNode = nodeList.item(0);

					// The first child of DataInterchangeResult holds the inner XML as text; if the
					// element or that child is missing, this throws and ends as ERROR_XML_PARSE.
					Node childNodeData = fileNode.getChildNodes().item(0);
					String nodeValue = childNodeData.getNodeValue();
					if (mFuncID.startsWith("Q0005")) {
						// Replace illegal inner tags to avoid not XML format
						nodeValue = nodeValue.replace("<QPwd>", "&lt;QPwd&gt;");
					}

					// 因為經過修正，所以需要重新取得XML內容
					documentBuilderFactory = DocumentBuilderFactory.newInstance();
					documentBuilder = documentBuilderFactory
								.newDocumentBuilder();
					inStream = new InputSource();
					inStream.setCharacterStream(new StringReader(nodeValue));
					document = documentBuilder.parse(inStream);

					// The function ID's first letter picks the result element: Q walks QueryResult
					// with getNodeData, A reads AddNewResult's direct children without recursion,
					// and any other prefix leaves soapResult empty.
					if (mFuncID.startsWith("Q")) {
						nodeList = document.getElementsByTagName("QueryResult");
						fileNode = nodeList.item(0);

						soapResult = getNodeData(fileNode, soapResult);
					} else if (mFuncID.startsWith("A")) {
						nodeList = document.getElementsByTagName("AddNewResult");
						for (int i = 0; i < document.getElementsByTagName("AddNewResult").item(0).getChildNodes().getLength(); i++)
							soapResult = soapResult
									+ String.format(
											"%s=%s;",
											document.getElementsByTagName(
													"AddNewResult").item(0)
													.getChildNodes().item(i)
													.getNodeName(),
											document.getElementsByTagName(
													"AddNewResult").item(0)
													.getChildNodes().item(i)
													.getChildNodes().item(0)
													.getNodeValue());
					}

					// Drops the final semicolon, so ReCode=0;ReMsg=OK; becomes ReCode=0;ReMsg=OK.
					if (soapResult.endsWith(";")) {
						soapResult = soapResult.substring(0,
								soapResult.length() - 1);
						mResult = soapResult;
					}
				} catch (Exception e) {
					soapResult = "Error:" + ERROR_XML_PARSE;
					mResult = soapResult;
				}
			} else {
				// A non-empty status message becomes the detail; otherwise the HTTP code does, as
				// in Error:ERROR_RESPONSE_CODE:500.
				if (statusMessage.length() > 0) {
					// 伺服器回傳錯誤訊息
					soapResult = String.format("%s:%s:%s", "Error",
							ERROR_RESPONSE_CODE, statusMessage);
				} else {
					// 只有HTTP error code
					soapResult = String.format("%s:%s:%s", "Error",
							ERROR_RESPONSE_CODE, httpCode);
				}
				mResult = soapResult;
			}

			return soapResult;
		} catch (Exception e) {
			// Any exception outside the parsing block, including a failed post, is reported as a
			// connection timeout.
			mResult = "Error:" + ERROR_CONNECTION_TIMEOUT;
			return "Error:" + ERROR_CONNECTION_TIMEOUT;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (mHandler != null)
			mHandler.onProgressUpdate(mCalledID, mFuncID, values);
	}

	@Override
	protected void onPostExecute(String result) {
		// Passes mResult, not the returned string, so a success with no pairs arrives as null.
		if (mHandler != null)
			mHandler.onPostExecute(mCalledID, mFuncID, mResult);
	}
}
