/*
 * Shows a full-screen editor for one medical-record note tied to a date and time, with a three-way
 * type selector and free text. Values shown on screen are mirrored into map, and backupMap holds a
 * snapshot taken after each load, reset, save or discard; isModify compares the two to decide
 * whether closing needs a save prompt. Picking a new date or time looks up a stored note at that
 * minute and either loads it or resets to a blank note. Saving writes "type;;;text" through
 * MedicalRecordNoteDao and reports to OnEditNoteFragmentListener, which also receives close and
 * delete events.
 */
package com.cyrobex.tdlink.bm.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cyrobex.interfaces.OnEditNoteFragmentListener;
import com.cyrobex.tdlink.bm.ImportActivity;
import com.cyrobex.tdlink.bm.R;
import com.cyrobex.tdlink.bm.constant.TDLinkEnum;
import com.cyrobex.tdlink.bm.dao.MedicalRecordNoteDao;
import com.cyrobex.tdlink.bm.model.MedicalRecordNote;
import com.cyrobex.tdlink.bm.service.DataService;
import com.cyrobex.tdlink.bm.util.DateUtils;
import com.cyrobex.tdlink.bm.util.DbHelper;
import com.cyrobex.tdlink.bm.util.GuiUtils;
import com.cyrobex.tdlink.bm.util.SharePreferencesUtils;
import com.cyrobex.tdlink.bm.view.ADatePickerDialog;
import com.cyrobex.tdlink.bm.view.ATimePickerDialog;
import com.cyrobex.tdlink.bm.widget.edittext.LinedEditText;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class EditNoteFragment2 extends FullScreenDialogFragmentBase {

	/**
	 * Note being edited. Null means a new, unsaved note; it is replaced by the stored row after a
	 * save or a same-minute lookup, and cleared after a delete.
	 */
	public MedicalRecordNote mRecordNote;

	/**
	 * Set when a confirm dialog is shown. It is cleared by Yes or No of the save prompt, by
	 * Cancel, or when onStop dismisses the dialog.
	 */
	public boolean mAfterShowAlertDialogFlag;

	private RelativeLayout mRoot;
	private Button mBtnClose;
	private Button mBtnSave;
	private Button mBtnDelete;
	private LinedEditText mEtNote;
	private TextView mTvDate;
	private TextView mTvTime;
	private ImageView mType1;
	private ImageView mType2;
	private ImageView mType3;

	private ATimePickerDialog mTimeDialog;
	private ADatePickerDialog mDateDialog;

	private DbHelper mDbHelper;
	private SQLiteDatabase mDb;
	private DataService mDataService;
	private MedicalRecordNoteDao mMedicalRecordNoteDao;
	private boolean mIsDemo;

	private OnEditNoteFragmentListener mHandler;

	private AlertDialog alertDialog;

	/**
	 * Type button currently selected. saveValue derives the stored type from its id, so it must be
	 * set before saving; the clicks in updateDate set it.
	 */
	private ImageView mPrevType;

	/**
	 * Selects one of three type buttons: the chosen one gets tag "1" and its selected image, the
	 * other two get "0", and NOTE_TYPE becomes "0", "1" or "2". Clearing the note's focus first
	 * pushes its text into map through the focus listener.
	 */
	private View.OnClickListener mTypeOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mEtNote.clearFocus();

			// Ignores only a repeat click on the button already tagged as selected; with no
			// previous selection every click goes through.
			if (mPrevType == null || mPrevType.getId() != v.getId() || !mPrevType.getTag().toString().equals("1")) {
				// The listeners are detached while tags and images change and are reattached after
				// the switch.
				mType1.setOnClickListener(null);
				mType2.setOnClickListener(null);
				mType3.setOnClickListener(null);

				switch (v.getId()) {
				case R.id.type1:
					mPrevType = mType1;

					mType1.setTag("1");
					mType2.setTag("0");
					mType3.setTag("0");

					mType1.setImageResource(R.mipmap.record_button7_selected);
					mType2.setImageResource(R.mipmap.record_button8);
					mType3.setImageResource(R.mipmap.record_button9);

					map.put("NOTE_TYPE", "0");
					break;

				case R.id.type2:
					mPrevType = mType2;

					mType1.setTag("0");
					mType2.setTag("1");
					mType3.setTag("0");

					mType1.setImageResource(R.mipmap.record_button7);
					mType2.setImageResource(R.mipmap.record_button8_selected);
					mType3.setImageResource(R.mipmap.record_button9);

					map.put("NOTE_TYPE", "1");
					break;

				case R.id.type3:
					mPrevType = mType3;

					mType1.setTag("0");
					mType2.setTag("0");
					mType3.setTag("1");

					mType1.setImageResource(R.mipmap.record_button7);
					mType2.setImageResource(R.mipmap.record_button8);
					mType3.setImageResource(R.mipmap.record_button9_selected);

					map.put("NOTE_TYPE", "2");
					break;

				}

				mType1.setOnClickListener(mTypeOnClickListener);
				mType2.setOnClickListener(mTypeOnClickListener);
				mType3.setOnClickListener(mTypeOnClickListener);

			}
		}
	};

	/**
	 * Fields are set directly on the new instance. The callback must be non-null, because close,
	 * save and delete all call it.
	 */
	public static EditNoteFragment2 newInstance(MedicalRecordNote rawNote, long noteTimeInMillis, OnEditNoteFragmentListener callback) {
		EditNoteFragment2 fragment = new EditNoteFragment2();
		fragment.mRecordNote = rawNote;
		fragment.mHandler = callback;
		fragment.mNoteTimeInMillis = noteTimeInMillis;

		return fragment;
	}

	/**
	 * Time the editor opens at. A value of 0 leaves initValue on the note's own time or on the
	 * current time.
	 */
	private long mNoteTimeInMillis;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getDialog().getWindow().getAttributes().windowAnimations = R.style.noteAnimation;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.edit_note2, container, false);
		this.setInstance();
		this.findViews(view);
		this.setListeners();

		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Acts on the release of Back, not the press. The first release after the note
				// field loses focus is swallowed only to clear afterLostFocus; later ones close,
				// prompting first when isModify reports a change.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_DOWN) {
					if (afterLostFocus) {
						afterLostFocus = false;
						return true;
					}

					if (isModify()) {
						showAlertDialog(getString(R.string.saveandleave), false);
					} else {
						afterShowAlertDialog(R.string.no);
					}
					return true;
				}
				return false;
			}
		});

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Rebuilds the form from mRecordNote and mNoteTimeInMillis each time the fragment starts,
		// then snapshots it so the fresh state counts as unmodified.
		this.initValue(mNoteTimeInMillis, true);
		this.backupData();
	}

	@Override
	public void onStop() {
		super.onStop();

		mEtNote.clearFocus();

		// Dismiss any open dialogs while ImportActivity is resumed.
		if (ImportActivity.sOnResume) {
			// The alert flag is reset only when an alert was actually dismissed here.
			if (alertDialog != null) {
				alertDialog.dismiss();
				alertDialog = null;

				mAfterShowAlertDialogFlag = false;
			}

			if (mDateDialog != null) {
				mDateDialog.dismiss();
				mDateDialog = null;
			}

			if (mTimeDialog != null) {
				mTimeDialog.dismiss();
				mTimeDialog = null;
			}
		}

	}

	/**
	 * Closes through the listener, first asking to save, discard or stay when map differs from the
	 * backup.
	 */
	public void cancel() {
		if (this.isModify()) {
			this.showAlertDialog(getString(R.string.saveandleave), false);
		} else {
			this.afterShowAlertDialog(R.string.no);
		}
	}

	private void setInstance() {
		// Demo mode is read from shared preferences with false as the default; the same flag
		// filters DAO lookups and marks saved notes.
		mIsDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "DEMO_MODE", false).toString());

		mDbHelper = DbHelper.getDbHelper(getActivity());
		// DataService and the DAO share the one database handle opened through DbHelper.
		mDb = mDbHelper.openDb();

		boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "DEMO_MODE", false).toString());
		mDataService = new DataService(mDb, isDemo);

		mMedicalRecordNoteDao = new MedicalRecordNoteDao(mDb);
	}

	private void findViews(View view) {
		mRoot = (RelativeLayout) view.findViewById(R.id.root);

		mBtnSave = (Button) view.findViewById(R.id.btn_save);
		mBtnDelete = (Button) view.findViewById(R.id.btn_delete);
		mBtnClose = (Button) view.findViewById(R.id.btn_close);
		mTvDate = (TextView) view.findViewById(R.id.tv_date);
		mTvTime = (TextView) view.findViewById(R.id.tv_time);
		mEtNote = (LinedEditText) view.findViewById(R.id.et_note);

		mType1 = (ImageView) view.findViewById(R.id.type1);
		mType2 = (ImageView) view.findViewById(R.id.type2);
		mType3 = (ImageView) view.findViewById(R.id.type3);
	}

	private void setListeners() {
		mRoot.setOnClickListener(mOnClickListener);
		mBtnSave.setOnClickListener(mOnClickListener);
		mBtnDelete.setOnClickListener(mOnClickListener);
		mBtnClose.setOnClickListener(mOnClickListener);
		mTvDate.setOnClickListener(mOnClickListener);
		mTvTime.setOnClickListener(mOnClickListener);
		mEtNote.setOnFocusChangeListener(mNotesOnFocusChangeListener);
		mEtNote.setOnEditTextImeBackListener(mNotesLinedEditTextListener);

		mType1.setOnClickListener(mTypeOnClickListener);
		mType2.setOnClickListener(mTypeOnClickListener);
		mType3.setOnClickListener(mTypeOnClickListener);
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mEtNote.clearFocus();

			switch (v.getId()) {

			// Tapping the background root behaves like Close.
			case R.id.root:
			case R.id.btn_close:
				EditNoteFragment2.this.cancel();
				break;

			case R.id.btn_save:
				// A save with no change writes nothing and calls no listener.
				if (EditNoteFragment2.this.isModify()) {
					EditNoteFragment2.this.saveValue();
				}

				break;

			case R.id.btn_delete:
				// Delete asks for confirmation only for a stored note; an unsaved one is just
				// cleared back to type 1 and empty text at the opening time.
				if (mRecordNote != null) {
					EditNoteFragment2.this.showAlertDialog(getString(R.string.plan_delete_question), true);
				} else {
					mType1.performClick();
					mEtNote.setText("");
					// Called by hand so that the now empty text reaches map and the keypad is
					// hidden, since setText alone does not change focus; it also sets
					// afterLostFocus.
					mNotesOnFocusChangeListener.onFocusChange(mEtNote, false);

					long timeInMillis = mNoteTimeInMillis;

					if (mRecordNote != null) {
						timeInMillis = mRecordNote.getMeasureDateTime();
					}

					EditNoteFragment2.this.initValue(timeInMillis, false);
					// Snapshot after the reset so the cleared form is not reported as modified.
					EditNoteFragment2.this.backupData();
				}
				break;

			case R.id.tv_date:
				EditNoteFragment2.this.onDateClicked();
				break;

			case R.id.tv_time:
				EditNoteFragment2.this.onTimeClicked();
				break;

			}
		}

	};

	/**
	 * The IME back key on the note field only drops focus, which runs the focus listener.
	 */
	private LinedEditText.LinedEditTextListener mNotesLinedEditTextListener = new LinedEditText.LinedEditTextListener() {
		@Override
		public void onImeBack(LinedEditText ctrl, String text) {
			mEtNote.clearFocus();
		}
	};

	private View.OnFocusChangeListener mNotesOnFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Losing focus hides the keypad and sets afterLostFocus, so the Back release that
			// follows is not taken as a close.
			if (!hasFocus) {
				GuiUtils.setKeypadVisibility(getActivity(), (EditText) v, View.INVISIBLE);
				afterLostFocus = true;
			}

			if (v.getId() == R.id.et_note) {
				// NOTE_CONTENT may not be there yet: initValue()'s type click can take the focus away
				// before its puts, which then overwrite what is stored here.
				if (!mEtNote.getText().toString().equals(map.get("NOTE_CONTENT"))) {
					map.put("NOTE_CONTENT", mEtNote.getText().toString());
				}
			}
		}
	};

	/**
	 * Set whenever the note field loses focus; the dialog key listener consumes it on the next
	 * Back release.
	 */
	private boolean afterLostFocus;

	/**
	 * Resolves the time as the current time by default, the note's time if positive, and
	 * measureDateTime when non-zero, which wins. For stored content "2;;;Took pill" the split
	 * gives ["2", "Took pill"], so type 3 is selected and NOTE_CONTENT is "Took pill"; with no
	 * note the type is "0" and the content empty.
	 */
	private void initValue(long measureDateTime, boolean isOnStart) {
		Calendar calendar = Calendar.getInstance();
		String[] contentParts = new String[] {};

		if (mRecordNote != null) {
			if (mRecordNote.getMeasureDateTime() > 0) {
				calendar.setTimeInMillis(mRecordNote.getMeasureDateTime());
			}

			contentParts = mRecordNote.getContent().split(";;;");
		}

		if (measureDateTime != 0) {
			calendar.setTimeInMillis(measureDateTime);
		}
		// The date view's tag holds the selected time in milliseconds; the pickers and saveValue
		// read it back from here, not from the text.
		mTvDate.setTag(calendar.getTimeInMillis());

		Locale locale = getActivity().getResources().getConfiguration().locale;

		String date = DateUtils.getDateString(getActivity(), locale, calendar.getTime(), false, false);
		String time = DateUtils.getTimeString(this.getActivity(), calendar.getTime());

		// A fresh map must exist before updateDate, whose type clicks and focus changes write into
		// it.
		map = new HashMap<String, String>();
		this.updateDate(date, time, contentParts);

		map.put("NOTE_DATE", date);
		map.put("NOTE_TIME", time);
		// Written after the clicks, so the stored type value overrides the one the click put.
		map.put("NOTE_TYPE", contentParts.length > 0 ? contentParts[0] : "0");
		map.put("NOTE_CONTENT", contentParts.length > 1 ? contentParts[1] : "");

		// Only on start is a stored note at the same minute looked up; a match may replace
		// mRecordNote and rebuild the form.
		if (isOnStart) {
			this.afterDateClicked(calendar.getTime());
		}
	}

	/**
	 * Shows the date and time text, clicks the type button matching the first content part ("1"
	 * selects type 2, "2" selects type 3, anything else type 1) and shows the second part as text.
	 */
	public void updateDate(String date, String time, String[] contentParts) {
		mTvDate.setText(date);
		mTvTime.setText(time);

		if (contentParts.length > 0) {
			if (contentParts[0].equals("1")) {
				mType2.performClick();
			} else if (contentParts[0].equals("2")) {
				mType3.performClick();
			} else {
				mType1.performClick();
			}

			mEtNote.setText(contentParts.length > 1 ? contentParts[1] : "");
		} else {
			mType1.performClick();
			mEtNote.setText("");
		}
	}

	/**
	 * Current form values under NOTE_DATE, NOTE_TIME, NOTE_TYPE and NOTE_CONTENT; rebuilt by each
	 * initValue.
	 */
	private HashMap<String, String> map;
	/**
	 * Copy of map at the last load, reset, save or discard; isModify compares against it.
	 */
	private HashMap<String, String> backupMap;

	private void backupData() {
		if (map != null) {
			backupMap = new HashMap<String, String>();
			backupMap.put("NOTE_DATE", map.get("NOTE_DATE"));
			backupMap.put("NOTE_TIME", map.get("NOTE_TIME"));
			backupMap.put("NOTE_TYPE", map.get("NOTE_TYPE"));
			backupMap.put("NOTE_CONTENT", map.get("NOTE_CONTENT"));
		} else {
			backupMap = null;
		}
	}

	/**
	 * A content change always counts. A date, time or type change counts for a stored note, but
	 * for a new note only once text was entered: picking type 2 on a blank new note returns false.
	 * Expects backupData to have run after map was filled, since backupMap is read without a null
	 * check.
	 */
	public boolean isModify() {
		if (map != null) {
			if (!backupMap.get("NOTE_CONTENT").equals(map.get("NOTE_CONTENT"))) {
				return true;
			}

			if (!backupMap.get("NOTE_DATE").equals(map.get("NOTE_DATE")) || !backupMap.get("NOTE_TIME").equals(map.get("NOTE_TIME")) || !backupMap.get("NOTE_TYPE").equals(map.get("NOTE_TYPE"))) {
				if (mRecordNote == null) {
					if (map.get("NOTE_CONTENT").length() > 0) {
						return true;
					}
				} else {
					return true;
				}
			}
		} else {
			// With no map, any existing backup counts as a change.
			if (backupMap != null) {
				return true;
			}
		}

		return false;
	}

	private void saveValue() {
		boolean isNew = false;

		if (mRecordNote == null) {
			mRecordNote = new MedicalRecordNote();
			isNew = true;
		}

		// The four form values are also kept in shared preferences under the same keys.
		SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "NOTE_DATE", map.get("NOTE_DATE"));
		SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "NOTE_TIME", map.get("NOTE_TIME"));
		SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "NOTE_TYPE", map.get("NOTE_TYPE"));
		SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "NOTE_CONTENT", map.get("NOTE_CONTENT"));

		// Snapshot taken before writing, so the form counts as unmodified after saving.
		this.backupData();

		long measureDateTime = Long.valueOf(mTvDate.getTag().toString());
		// The type comes from the selected button, not from map: type 2 gives "1", type 3 gives
		// "2", otherwise "0", so content reads e.g. "1;;;text".
		String category = mPrevType.getId() == mType2.getId() ? "1" : mPrevType.getId() == mType3.getId() ? "2" : "0";
		String content = category + ";;;" + mEtNote.getText().toString();

		mRecordNote.setIsDemo(this.mIsDemo ? 1 : 0);
		// The category column is always Other; the note type lives in the content prefix.
		mRecordNote.setCategory(TDLinkEnum.NoteCategory.Other.getValue());
		mRecordNote.setMeasureDateTime(measureDateTime);
		mRecordNote.setContent(content);

		mRecordNote.setIsDemo(this.mIsDemo ? 1 : 0);

		if (isNew) {
			// On success the row is read back from the window [t, t + 1 s); for t = 1000 the query
			// bounds are "1000" and "2000". Only an exactly single match replaces mRecordNote,
			// which gives a new note its stored identity.
			if (mMedicalRecordNoteDao.insertMedicalRecordNote(mRecordNote) != -1) {
				Calendar curr = Calendar.getInstance();
				curr.setTimeInMillis(measureDateTime);
				curr.add(Calendar.SECOND, 1);

				List<MedicalRecordNote> records = mMedicalRecordNoteDao.findMedicalRecordNoteByTime(String.valueOf(measureDateTime), String.valueOf(curr.getTimeInMillis()),
						this.mIsDemo);

				if (records.size() == 1) {
					mRecordNote = records.get(0);
				}
			}

			// The listener is notified whether or not the insert succeeded.
			mHandler.onAddNote(this, mRecordNote);
		} else {
			if (mMedicalRecordNoteDao.updateMedicalRecordNote(mRecordNote) != -1) {
				Calendar curr = Calendar.getInstance();
				curr.setTimeInMillis(measureDateTime);
				curr.add(Calendar.SECOND, 1);

				List<MedicalRecordNote> records = mMedicalRecordNoteDao.findMedicalRecordNoteByTime(String.valueOf(measureDateTime), String.valueOf(curr.getTimeInMillis()),
						this.mIsDemo);

				if (records.size() == 1) {
					mRecordNote = records.get(0);
				}
			}

			mHandler.onUpdateNote(this, mRecordNote);
		}
	}

	/**
	 * With isDel false it offers Yes (save, then close), No (discard, then close) and Cancel
	 * (stay). With isDel true it offers Yes (delete) and Cancel, with no neutral button.
	 */
	private void showAlertDialog(String message, final boolean isDel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.confirm).setMessage(message).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (!isDel) {
					EditNoteFragment2.this.saveValue();
					EditNoteFragment2.this.backupData();
					EditNoteFragment2.this.afterShowAlertDialog(R.string.yes);

					mAfterShowAlertDialogFlag = false;
				} else {
					// The form is reset, the note is removed by id and reported, then a blank note
					// opens at the deleted note's time, snapshotted so it is not counted as
					// modified.
					mType1.performClick();
					mEtNote.setText("");
					mNotesOnFocusChangeListener.onFocusChange(mEtNote, false);

					mDataService.deleteNote(mRecordNote.getId());
					mHandler.onRemoveNote(EditNoteFragment2.this, EditNoteFragment2.this.mRecordNote);

					// The time is read before mRecordNote is cleared.
					long timeInMillis = mRecordNote.getMeasureDateTime();
					mRecordNote = null;

					EditNoteFragment2.this.initValue(timeInMillis, false);
					EditNoteFragment2.this.backupData();
				}
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mAfterShowAlertDialogFlag = false;
			}
		});

		if (!isDel) {
			builder.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					EditNoteFragment2.this.backupData();
					EditNoteFragment2.this.afterShowAlertDialog(R.string.no);

					mAfterShowAlertDialogFlag = false;
				}
			});
		}

		mAfterShowAlertDialogFlag = true;
		alertDialog = builder.show();
	}

	/**
	 * The result argument is not used; every path reports the same onResult.
	 */
	private void afterShowAlertDialog(int result) {
		mHandler.onResult(this);
	}

	private void onDateClicked() {
		// The picker opens on the date held in the tag, and the chosen day keeps the time of day
		// from that tag value.
		final long time = Long.valueOf(mTvDate.getTag().toString());

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);

		mDateDialog = new ADatePickerDialog(EditNoteFragment2.this.getActivity(), new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(time);

				cal.set(Calendar.YEAR, year);
				cal.set(Calendar.MONTH, monthOfYear);
				cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

				EditNoteFragment2.this.afterDateClicked(cal.getTime());
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

		mDateDialog.setCancelable(true);
		mDateDialog.setCanceledOnTouchOutside(true);
		mDateDialog.show();
	}

	private void onTimeClicked() {
		// The picker opens on the tag's time; its callback keeps the date captured here and
		// replaces hour and minute, with seconds set to zero.
		final long time = Long.valueOf(mTvDate.getTag().toString());

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		final Calendar cal = calendar;

		mTimeDialog = new ATimePickerDialog(EditNoteFragment2.this.getActivity(), new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				int year = cal.get(Calendar.YEAR);
				int month = cal.get(Calendar.MONTH);
				int day = cal.get(Calendar.DAY_OF_MONTH);

				Calendar calendar = Calendar.getInstance();
				calendar.set(year, month, day, hourOfDay, minute, 0);
				// Tag and NOTE_TIME change before the lookup, so when nothing matches and no note
				// is loaded the picked time simply stays on the form.
				mTvDate.setTag(calendar.getTimeInMillis());

				String timeText = DateUtils.getTimeString(EditNoteFragment2.this.getActivity(), calendar.getTime());

				mTvTime.setText(timeText);
				map.put("NOTE_TIME", timeText);
				mTimeDialog = null;

				Calendar nextCal = Calendar.getInstance();
				nextCal.setTimeInMillis(calendar.getTimeInMillis());
				nextCal.add(Calendar.SECOND, 1);

				// Null bounds are passed, and every returned note is scanned for the same minute.
				List<MedicalRecordNote> records = mMedicalRecordNoteDao.findMedicalRecordNoteByTime(null, null, EditNoteFragment2.this.mIsDemo);
				boolean exists = false;
				long differenceInMinutes;

				if (records.size() > 0) {
					for (int i = 0; i < records.size(); i++) {
						MedicalRecordNote note = records.get(i);

						Calendar cal = Calendar.getInstance();
						cal.setTimeInMillis(note.getMeasureDateTime());

						differenceInMinutes = DateUtils.calculateDifferenceInMinutes(cal.getTimeInMillis(), calendar.getTimeInMillis());

						// A note matches only when DateUtils reports zero minutes between the two
						// times and their minute-of-hour fields are equal.
						if (differenceInMinutes == 0 && cal.get(Calendar.MINUTE) == calendar.get(Calendar.MINUTE)) {
							mRecordNote = records.get(i);
							// Passing 0 lets the matched note's own time drive the form.
							initValue(0, false);
							EditNoteFragment2.this.backupData();

							exists = true;
							break;
						}
					}

					// With no match, a loaded note is dropped and a blank form shown at the picked
					// time; with none loaded, the typed text and type are kept and only the time
					// changes.
					if (!exists) {
						if (mRecordNote != null) {
							mRecordNote = null;
							initValue(calendar.getTimeInMillis(), false);
							EditNoteFragment2.this.backupData();
						}
					}
				} else if (records.size() == 0) {
					if (mRecordNote != null) {
						mRecordNote = null;
						initValue(calendar.getTimeInMillis(), false);
						EditNoteFragment2.this.backupData();
					}
				}
			}

		}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);

		mTimeDialog.setCancelable(true);
		mTimeDialog.setCanceledOnTouchOutside(true);
		mTimeDialog.show();
	}

	/**
	 * Applies a date by updating the tag, the date text and NOTE_DATE, then runs the same
	 * same-minute lookup as the time picker, with the same outcomes.
	 */
	private void afterDateClicked(Date date) {
		final Calendar now = Calendar.getInstance();
		now.setTime(date);

		mTvDate.setTag(now.getTimeInMillis());
		Locale locale = getActivity().getResources().getConfiguration().locale;
		String dateText = DateUtils.getDateString(getActivity(), locale, now.getTime(), false, false);

		mTvDate.setText(dateText);
		map.put("NOTE_DATE", dateText);
		mDateDialog = null;

		Calendar nextCal = Calendar.getInstance();
		nextCal.setTimeInMillis(now.getTimeInMillis());
		nextCal.add(Calendar.SECOND, 1);

		List<MedicalRecordNote> records = mMedicalRecordNoteDao.findMedicalRecordNoteByTime(null, null, this.mIsDemo);
		boolean exists = false;
		long differenceInMinutes;

		if (records.size() > 0) {
			for (int i = 0; i < records.size(); i++) {
				MedicalRecordNote note = records.get(i);

				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(note.getMeasureDateTime());

				differenceInMinutes = DateUtils.calculateDifferenceInMinutes(cal.getTimeInMillis(), now.getTimeInMillis());

				if (differenceInMinutes == 0 && cal.get(Calendar.MINUTE) == now.get(Calendar.MINUTE)) {
					mRecordNote = records.get(i);
					initValue(0, false);
					this.backupData();

					exists = true;
					break;
				}
			}

			if (!exists) {
				if (mRecordNote != null) {
					mRecordNote = null;
					initValue(now.getTimeInMillis(), false);
					this.backupData();
				}
			}
		} else if (records.size() == 0) {
			if (mRecordNote != null) {
				mRecordNote = null;
				initValue(now.getTimeInMillis(), false);
				this.backupData();
			}
		}
	}
}
