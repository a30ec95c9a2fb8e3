/*
 * Starts one CallWebService task per service function, with itself as listener, and turns each
 * finished result into calls on the listener it was built with. Every request method sends its
 * content through the DataInterchange method, with calledID ID_DATA_INTER_CHANGE and its own
 * function ID. When a task finishes, onPostExecute either routes an Error:... string to the
 * matching error callback, or splits the name=value pairs into fields and passes them to the
 * success callback chosen by the function ID. Each constructor sets a single listener, so the
 * if/else chains below reach only that one.
 */
package com.cyrobex.tdlink.bm.webservice;

import android.content.Context;

import com.cyrobex.interfaces.CallWebServiceListener;
import com.cyrobex.interfaces.QueryMeterListener;
import com.cyrobex.interfaces.QueryPatientListener;
import com.cyrobex.interfaces.QueryRecordListener;
import com.cyrobex.interfaces.WebServiceFuncListener;
import com.cyrobex.tdlink.bm.R;
import com.cyrobex.tdlink.bm.constant.WebServiceConst;

public class WebServiceFunc implements CallWebServiceListener {
	private final Context mContext;
	/**
	 * Only one of these four listeners is non-null: the one set by whichever constructor built the
	 * instance.
	 */
	private WebServiceFuncListener mWebServiceFuncHandler;
	private QueryPatientListener mQueryPatientHandler;
	private QueryMeterListener mQueryMeterListener;
	private QueryRecordListener mQueryRecordHandler;

	public WebServiceFunc(Context context,
			WebServiceFuncListener webServiceFuncHandler) {
		// The context is kept for the tasks started by the request methods.
		mContext = context;

		mWebServiceFuncHandler = webServiceFuncHandler;
	}

	public WebServiceFunc(Context context,
			QueryPatientListener queryPatientHandler) {
		mContext = context;

		mQueryPatientHandler = queryPatientHandler;
	}

	public WebServiceFunc(Context context,
			QueryMeterListener queryMeterHandler) {
		mContext = context;

		mQueryMeterListener = queryMeterHandler;
	}

	public WebServiceFunc(Context context,
			QueryRecordListener queryRecordHandler) {
		mContext = context;

		mQueryRecordHandler = queryRecordHandler;
	}

	@Override
	public void onProgressUpdate(String calledID, String funcID,
			Integer... values) {
	}

	/**
	 * A null result, which CallWebService delivers when a successful reply yields no pairs,
	 * produces no callback at all.
	 */
	@Override
	public void onPostExecute(String calledID, String funcID, Object result) {
		String soapResult = "";

		if (result != null) {
			soapResult = result.toString();

			// Failures are recognised by the Error: prefix, which CallWebService puts on every
			// error string.
			if (soapResult.startsWith("Error:")) {
				String message = result.toString();
				if (message.startsWith("Error:")) {
					// Splitting on the colon puts the error code at index 1 and any detail at
					// index 2; for Error:ERROR_RESPONSE_CODE:500 the listener receives 500 through
					// Integer.valueOf.
					String[] array = message.split(":");

					String errorType = array[1];

					mContext.getString(R.string.callwebservice_unknow);// 未知錯誤
					if (errorType.equals(CallWebService.ERROR_CONNECTION_TIMEOUT)) {
						if (mWebServiceFuncHandler != null)
							mWebServiceFuncHandler.onErrorConnectionTimeout();
						else if (mQueryPatientHandler != null)
							mQueryPatientHandler.onErrorConnectionTimeout();
						else if (mQueryMeterListener != null)
							mQueryMeterListener.onErrorConnectionTimeout();
						else if (mQueryRecordHandler != null)
							mQueryRecordHandler.onErrorConnectionTimeout();
					} else if (errorType
							.equals(CallWebService.ERROR_XML_PARSE)) {
						if (mWebServiceFuncHandler != null)
							mWebServiceFuncHandler.onErrorXmlParse();
						else if (mQueryPatientHandler != null)
							mQueryPatientHandler.onErrorXmlParse();
						else if (mQueryMeterListener != null)
							mQueryMeterListener.onErrorXmlParse();
						else if (mQueryRecordHandler != null)
							mQueryRecordHandler.onErrorXmlParse();
					} else if (errorType
							.equals(CallWebService.ERROR_RESPONSE_CODE)) {
						if (mWebServiceFuncHandler != null)
							mWebServiceFuncHandler.onErrorResponseCode(Integer
									.valueOf(array[2]));
						else if (mQueryPatientHandler != null)
							mQueryPatientHandler.onErrorResponseCode(Integer
									.valueOf(array[2]));
						else if (mQueryMeterListener != null)
							mQueryMeterListener.onErrorResponseCode(Integer
									.valueOf(array[2]));
						else if (mQueryRecordHandler != null)
							mQueryRecordHandler.onErrorResponseCode(Integer
									.valueOf(array[2]));
					} else {
						// Any code not matched above, ERROR_UNKNOW included, ends in
						// onErrorUnknown.
						if (mWebServiceFuncHandler != null)
							mWebServiceFuncHandler.onErrorUnknown();
						else if (mQueryPatientHandler != null)
							mQueryPatientHandler.onErrorUnknown();
						else if (mQueryRecordHandler != null)
							mQueryRecordHandler.onErrorUnknown();
						else if (mQueryMeterListener != null)
							mQueryMeterListener.onErrorUnknown();
					}

					return;
				}
			}

			// Only results from ID_DATA_INTER_CHANGE calls are decoded; other called IDs are
			// dropped after the error check.
			if (calledID.equals("ID_DATA_INTER_CHANGE")) {
				// Each segment is one name=value pair from CallWebService, for example ReCode=0,
				// and the value is everything after the first equals sign.
				String[] segs = soapResult.split(";");

				// Fields start empty, so a name absent from the reply reaches the callback as an
				// empty string.
				String ReCode = "";
				String ReMsg = "";
				String Caregiver = "";
				String CName = "";
				String ReData = "";
				String CaseMeterData = "";
				String Meter = "";
				String MeterType = "";
				String MeterExID = "";
				String MeterID = "";
				String GatewayID = "";
				String GroupName = "";
				String AcctType = "";
				String AcctAuthName = "";
				String AcctState = "";
				String CaseMData = "";
				String MData = "";
				String MDataID = "";
				String MDateTime = "";
				String MType = "";
				String MSlot = "";
				String MValue1 = "";
				String MValue2 = "";
				String MValue3 = "";
				String MNote = "";

				// Matching uses contains, so a longer name must be tested before any name it
				// contains: CaseMData= contains MData= and is therefore checked first.
				// Single-valued fields such as ReCode keep the last occurrence. Meter and record
				// fields gather every occurrence, each followed by a comma, while GroupName and
				// the Acct fields are appended with no separator.
				for (String seg : segs) {
					if (seg.contains("ReCode="))
						ReCode = seg.substring(seg.indexOf('=') + 1);
					else if (seg.contains("ReMsg="))
						ReMsg = seg.substring(seg.indexOf('=') + 1);
					else if (seg.contains("Caregiver="))
						Caregiver = seg.substring(seg.indexOf('=') + 1);
					else if (seg.contains("CName="))
						CName = seg.substring(seg.indexOf('=') + 1);
					else if (seg.contains("ReData="))
						ReData = seg.substring(seg.indexOf('=') + 1);
					else if (seg.contains("CaseMeterData="))
						CaseMeterData = seg.substring(seg.indexOf('=') + 1);
					else if (seg.contains("Meter="))
						Meter = seg.substring(seg.indexOf('=') + 1);
					else if (seg.contains("MeterType="))
						MeterType += seg.substring(seg.indexOf('=') + 1) + ',';
					else if (seg.contains("MeterExID="))
						MeterExID += seg.substring(seg.indexOf('=') + 1) + ',';
					else if (seg.contains("MeterID="))
						MeterID += seg.substring(seg.indexOf('=') + 1) + ',';
					else if (seg.contains("GatewayID="))
						GatewayID += seg.substring(seg.indexOf('=') + 1) + ',';
					else if (seg.contains("GroupName="))
						GroupName += seg.substring(seg.indexOf('=') + 1);
					else if (seg.contains("AcctType="))
						AcctType += seg.substring(seg.indexOf('=') + 1);
					else if (seg.contains("AcctAuthName="))
						AcctAuthName += seg.substring(seg.indexOf('=') + 1);
					else if (seg.contains("AcctState="))
						AcctState += seg.substring(seg.indexOf('=') + 1);
					else if (seg.contains("CaseMData="))
						CaseMData += seg.substring(seg.indexOf('=') + 1) + ',';
					else if (seg.contains("MData="))
						MData += seg.substring(seg.indexOf('=') + 1) + ',';
					else if (seg.contains("MDataID="))
						MDataID += seg.substring(seg.indexOf('=') + 1) + ',';
					else if (seg.contains("MDateTime="))
						MDateTime += seg.substring(seg.indexOf('=') + 1) + ',';
					else if (seg.contains("MType="))
						MType += seg.substring(seg.indexOf('=') + 1) + ',';
					else if (seg.contains("MSlot="))
						MSlot += seg.substring(seg.indexOf('=') + 1) + ',';
					else if (seg.contains("MValue1="))
						MValue1 += seg.substring(seg.indexOf('=') + 1) + ',';
					else if (seg.contains("MValue2="))
						MValue2 += seg.substring(seg.indexOf('=') + 1) + ',';
					else if (seg.contains("MValue3="))
						MValue3 += seg.substring(seg.indexOf('=') + 1) + ',';
					else if (seg.contains("MNote="))
						MNote += seg.substring(seg.indexOf('=') + 1) + ',';
				}

				// Removes the comma left after the last gathered value, so two meters of types A
				// and B give MeterType A,B rather than A,B,.
				if (MeterType.endsWith(","))
					MeterType = MeterType.substring(0, MeterType.length() - 1);

				if (MeterExID.endsWith(","))
					MeterExID = MeterExID.substring(0, MeterExID.length() - 1);

				if (MeterID.endsWith(","))
					MeterID = MeterID.substring(0, MeterID.length() - 1);

				if (GatewayID.endsWith(","))
					GatewayID = GatewayID.substring(0, GatewayID.length() - 1);

				if (GroupName.endsWith(","))
					GroupName = GroupName.substring(0, GroupName.length() - 1);

				if (AcctType.endsWith(","))
					AcctType = AcctType.substring(0, AcctType.length() - 1);

				if (AcctAuthName.endsWith(","))
					AcctAuthName = AcctAuthName.substring(0, AcctAuthName.length() - 1);

				if (AcctState.endsWith(","))
					AcctState = AcctState.substring(0, AcctState.length() - 1);

				if (CaseMData.endsWith(","))
					CaseMData = CaseMData.substring(0, CaseMData.length() - 1);

				if (MData.endsWith(","))
					MData = MData.substring(0, MData.length() - 1);

				if (MDataID.endsWith(","))
					MDataID = MDataID.substring(0, MDataID.length() - 1);

				if (MDateTime.endsWith(","))
					MDateTime = MDateTime.substring(0, MDateTime.length() - 1);

				if (MType.endsWith(","))
					MType = MType.substring(0, MType.length() - 1);

				if (MSlot.endsWith(","))
					MSlot = MSlot.substring(0, MSlot.length() - 1);

				if (MValue1.endsWith(","))
					MValue1 = MValue1.substring(0, MValue1.length() - 1);

				if (MValue2.endsWith(","))
					MValue2 = MValue2.substring(0, MValue2.length() - 1);

				if (MValue3.endsWith(","))
					MValue3 = MValue3.substring(0, MValue3.length() - 1);

				if (MNote.endsWith(","))
					MNote = MNote.substring(0, MNote.length() - 1);

				// The function ID picks the success callback and the listener type it needs; if
				// this instance was built with a different listener, the result is dropped.
				if (funcID.equals(WebServiceConst.NEW_ACCOUNT_FUNC)) {
					if (mWebServiceFuncHandler != null)
						mWebServiceFuncHandler.onAfterNewAccount(ReCode, ReMsg,
								Caregiver, CName);
				} else if (funcID.equals(WebServiceConst.CAREGIVER_FUNC)) {
					if (mWebServiceFuncHandler != null)
						mWebServiceFuncHandler.onAfterCaregiver(ReCode, ReMsg,
								Caregiver, CName);
				} else if (funcID.equals(WebServiceConst.QUERY_PATIENT_FUNC)) {
					if (mQueryPatientHandler != null)
						mQueryPatientHandler
								.onAfterQueryPatient(ReCode, ReMsg, ReData,
										GroupName, AcctType, AcctAuthName,
										AcctState);
				} else if (funcID.equals(WebServiceConst.QUERY_METER_FUNC)) {
					if (mQueryMeterListener != null)
						mQueryMeterListener
								.onAfterQueryMeter(ReCode, ReMsg, ReData,
										CaseMeterData, Meter, MeterType,
										MeterExID, MeterID, GatewayID);
				} else if (funcID.equals(WebServiceConst.QUERY_RECORD_FUNC)) {
					// Record fields are comma-joined in reply order, so the nth entry of MDataID,
					// MDateTime or MValue1 comes from the nth occurrence of that name.
					if (mQueryRecordHandler != null)
						mQueryRecordHandler
								.onAfterQueryRecord(ReCode, ReMsg, ReData,
										CaseMData, MData, MDataID, MDateTime,
										MType, MSlot, MValue1, MValue2,
										MValue3, MNote);
				} else if (funcID.equals(WebServiceConst.ADD_METER_FUNC)) {
					// Adding a meter reports through the meter listener, with the same fields as
					// account creation.
					if (mQueryMeterListener != null)
						mQueryMeterListener.onAfterAddMeter(ReCode, ReMsg,
								Caregiver, CName);
				} else if (funcID.equals(WebServiceConst.FORGET_PASS_FUNC)) {
					// Password recovery receives only the code and message.
					if (mWebServiceFuncHandler != null)
						mWebServiceFuncHandler.onAfterForgetPass(ReCode, ReMsg);
				}
			}
		}
	}

	/**
	 * Each call builds a fresh task because an AsyncTask can be executed only once; execute passes
	 * no parameters, and doInBackground does not read any.
	 */
	public void newAccountFunc(String content) {
		new CallWebService(mContext, "ID_DATA_INTER_CHANGE",
				"DataInterchange",
				WebServiceConst.NEW_ACCOUNT_FUNC, content, this).execute();
	}

	public void caregiverFunc(String content) {
		new CallWebService(mContext, "ID_DATA_INTER_CHANGE",
				"DataInterchange",
				WebServiceConst.CAREGIVER_FUNC, content, this).execute();
	}

	public void queryPatientFunc(String content) {
		new CallWebService(mContext, "ID_DATA_INTER_CHANGE",
				"DataInterchange",
				WebServiceConst.QUERY_PATIENT_FUNC, content, this).execute();
	}

	public void queryRecordFunc(String content) {
		new CallWebService(mContext, "ID_DATA_INTER_CHANGE",
				"DataInterchange",
				WebServiceConst.QUERY_RECORD_FUNC, content, this).execute();
	}

	public void addMeterFunc(String content) {
		new CallWebService(mContext, "ID_DATA_INTER_CHANGE",
				"DataInterchange",
				WebServiceConst.ADD_METER_FUNC, content, this).execute();
	}

	public void queryMeterFunc(String content) {
		new CallWebService(mContext, "ID_DATA_INTER_CHANGE",
				"DataInterchange",
				WebServiceConst.QUERY_METER_FUNC, content, this).execute();
	}

	public void forgetPassFunc(String content) {
		new CallWebService(mContext, "ID_DATA_INTER_CHANGE",
				"DataInterchange",
				WebServiceConst.FORGET_PASS_FUNC, content, this).execute();
	}
}
