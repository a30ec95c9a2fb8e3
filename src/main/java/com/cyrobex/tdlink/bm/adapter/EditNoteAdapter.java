/*
 * Shows a fragment's medical record notes as list rows, each with a time, a symbol icon and text,
 * and pads the list with blank rows up to ten. A parallel list of flags marks which rows open a
 * new day and so show a date header. The constructor builds those flags, and getView reads the
 * notes, the flags and the selected index. addNote, updateNote and removeNote keep the two lists
 * the same length, recompute the flags next to the changed index with refreshTitleList, then call
 * notifyDataSetChanged. A click on a filled row moves the highlight directly on the row views and
 * reports the index to the OnResultListener.
 */
package com.cyrobex.tdlink.bm.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrobex.tdlink.bm.R;
import com.cyrobex.tdlink.bm.service.DataService;
import com.cyrobex.tdlink.bm.util.DateUtils;
import com.cyrobex.tdlink.bm.vo.MedicalRecordNoteVO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class EditNoteAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;
	
	/**
	 * The adapter's own copy of the notes; an index into it is the list position of a filled row.
	 */
	private List<MedicalRecordNoteVO> mNotes;
	
	/**
	 * One header flag per note at the same index; every insert or removal in mNotes does the same
	 * here so the lists stay aligned.
	 */
	private List<Boolean> mShowTitle;
	
	private OnResultListener mHandler;

	/**
	 * Row view last highlighted, so a click can clear its background without rebinding the whole
	 * list.
	 */
	private View mPrevSelectedItem;
	
	/**
	 * -1 means no row is selected.
	 */
	private int mSelectedItem = -1;
	
	private Fragment mFragment;
	
	private final int mRowCount = 10;
	
	/**
	 * notes must be non-null because addAll reads it, and the fragment must be attached because
	 * getActivity supplies the inflater.
	 */
	public EditNoteAdapter(Fragment fragment, DataService dataService, List<MedicalRecordNoteVO> notes, OnResultListener handler, int defaultSelectedItem)  {
		this.mFragment = fragment;
		this.mInflater = (LayoutInflater)mFragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mSelectedItem = defaultSelectedItem;
		this.mHandler = handler;
		this.mNotes = new ArrayList<MedicalRecordNoteVO>();
		this.mNotes.addAll(notes);
		
		// a date title is shown on the first note of each day
		this.mShowTitle = new ArrayList<Boolean>();
		// prev moves only when a header is set, so each note is compared with the first note of
		// its day: 9:00 Mon, 14:00 Mon, 8:00 Tue gives flags true, false, true.
		if (mNotes.size() > 0) {
			MedicalRecordNoteVO prev = mNotes.get(0);
			mShowTitle.add(true);
			for (int i = 1; i < mNotes.size(); i++) {
				MedicalRecordNoteVO note = mNotes.get(i);
				if (isDiffDate(note, prev)) {
					mShowTitle.add(true);
					prev = note;
				}
				else {
					mShowTitle.add(false);
				}
			}
		}
	}
	
	@Override
	public int getCount() {
		// Example: 3 notes give 10 rows, with positions 3 to 9 blank; 12 notes give 12 rows.
		if (mNotes == null || mNotes.size() < mRowCount)
			return mRowCount;
		else
			return mNotes.size();
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the note.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		ViewHolder holder;
		
		// A new row is inflated once and its child views cached in the tag; a recycled row reuses
		// that cached holder.
		if (convertView == null) {
			holder = new ViewHolder();
			view = this.mInflater.inflate(R.layout.edit_note_content, null);
			
			holder.mLlTitle = (LinearLayout)view.findViewById(R.id.ll_title);
			holder.mTvDate = (TextView)view.findViewById(R.id.tv_date);
			holder.mLlBody = (LinearLayout)view.findViewById(R.id.ll_body);
			holder.mIvBody = (ImageView)view.findViewById(R.id.iv_baby);
			holder.mTvTime = (TextView)view.findViewById(R.id.tv_time);
			holder.mTvNote = (TextView)view.findViewById(R.id.tv_result);
			
			view.setTag(holder);
		}
		else {
			holder = (ViewHolder)convertView.getTag();
			view = convertView;
		}
		
		// The background is set on every bind because a recycled view may still carry another
		// row's highlight; the view is remembered for the click listener.
		if (position == mSelectedItem) {
			holder.mLlBody.setBackgroundResource(R.mipmap.note_block4_selected);
			mPrevSelectedItem = view;
		}
		else {
			holder.mLlBody.setBackgroundResource(android.R.color.transparent);
		}
		
		// Records which position this view now shows, so the click listener can map the view back
		// to a note.
		holder.position = position;
		
		if (position < mNotes.size()) {
			holder.mLlBody.setVisibility(View.VISIBLE);
			
			MedicalRecordNoteVO vo = mNotes.get(position);
			
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(vo.getMeasureDateTime());
			
			String date;
			String time;
			
			Locale locale = mFragment.getActivity().getResources().getConfiguration().locale;
			date = DateUtils.getDateString(mFragment.getActivity(), locale, cal.getTime(), false, false);
			time = DateUtils.getTimeString(mFragment.getActivity(), cal.getTime());
			
			// Rows without the flag hide the header with GONE, so it takes no space.
			if (mShowTitle.get(position) == false) {
				holder.mLlTitle.setVisibility(View.GONE);
			}
			else {
				holder.mTvDate.setText(date);
				holder.mLlTitle.setVisibility(View.VISIBLE);
			}
			
			holder.mTvTime.setText(time);

			// content is "<symbol>;;;<text>"
			String[] datas = vo.getContent().split(";;;");
			// The first part picks the icon: "2;;;text" shows history_point3, and any value but 1
			// or 2 falls back to history_point1. A first part that is not an integer makes
			// Integer.valueOf throw NumberFormatException.
			if (datas.length > 0) {
	            int symbol = Integer.valueOf(datas[0]);
	            
	            switch (symbol) {
	            	case 1:
	            		holder.mIvBody.setImageResource(R.mipmap.history_point2);
	            		break;
	            		
	            	case 2:
	            		holder.mIvBody.setImageResource(R.mipmap.history_point3);
	            		break;
	            		
	            	default:
	            		holder.mIvBody.setImageResource(R.mipmap.history_point1);
						break;
	            }
			}
			
			// A note without text clears what a recycled row showed before.
			holder.mTvNote.setText("");
			if (datas.length > 1) {
	            String text = datas[1];
	            if (!TextUtils.isEmpty(text)) {
	            	holder.mTvNote.setText(text);
	            }
			}
		}
		else {
			// Padding rows hide the body with INVISIBLE, which keeps the row height while showing
			// nothing.
			holder.mLlTitle.setVisibility(View.GONE);
			holder.mLlBody.setVisibility(View.INVISIBLE);
		}
		
		// The listener is set on blank rows too; onClick ignores positions past the last note.
		view.setOnClickListener(mOnClickListener);
		
		return view;
	}

	public int getSelectedPosition() {
		return mSelectedItem;
	}

	/**
	 * Selects the first note whose time falls in the same minute as measureDateTime; 0 or no match
	 * clears the selection. Returns the new selected index after the list is refreshed.
	 */
	public int setSelectedNoteVo(long measureDateTime) {
		if (measureDateTime != 0) {
			int idx = indexOfNoteList(mNotes, measureDateTime);
			if (idx != -1) {
				if (mSelectedItem != idx) {
					mSelectedItem = idx;
				}
			}
			else {
				mSelectedItem = -1;
			}
		}
		else {
			mSelectedItem = -1;
		}
		
		notifyDataSetChanged();
		
		return mSelectedItem;
	}
	
	/**
	 * Uses List.indexOf, so it matches through MedicalRecordNoteVO's equals rather than by time.
	 */
	public int indexOfNoteList(MedicalRecordNoteVO note) {
		if (note != null && mNotes != null && mNotes.size() > 0) {
			return mNotes.indexOf(note);
		}
		
		return -1;
	}
	
	/**
	 * Linear search with seconds cleared on both times; a note matches when
	 * calculateDifferenceInMinutes gives 0 and the minute fields agree. Returns -1 for a time of
	 * -1, a null or empty list, or no match.
	 */
	public static int indexOfNoteList(List<MedicalRecordNoteVO> notes, long measureDateTime) {
		if (measureDateTime != -1 && notes != null && notes.size() > 0) {
			Calendar calA = Calendar.getInstance();
			Calendar calB = Calendar.getInstance();
			for (int i = 0; i < notes.size(); i++) {
				MedicalRecordNoteVO note = notes.get(i);
				calA.setTimeInMillis(measureDateTime);
				calB.setTimeInMillis(note.getMeasureDateTime());
				
				calA.set(Calendar.SECOND, 0);
				calB.set(Calendar.SECOND, 0);
				
				if (DateUtils.calculateDifferenceInMinutes(calA.getTimeInMillis(), calB.getTimeInMillis()) == 0 && 
					calA.get(Calendar.MINUTE) == calB.get(Calendar.MINUTE)) {
					return i;
				}
			}
		}
		
		return -1;
	}
	
	/**
	 * Returns the index of the first note for which isDiffMinute(note, vo) is true, or the list
	 * size when none is, so vo is then appended.
	 */
	public static int getInsertIndex(List<MedicalRecordNoteVO> notes, MedicalRecordNoteVO vo) {
		int result = notes.size();
		if (notes == null) {
			return result;
		}
		
		for (int i = 0; i < notes.size(); i++) {
			MedicalRecordNoteVO note = notes.get(i);
			if (isDiffMinute(note, vo)) {
				result = i;
				break;
			}
		}

		return result; 
	}
	
	/**
	 * c1 gets second 0 and c2 gets second 1. The result is true only when
	 * calculateDifferenceInMinutes2 gives a value of at least 0 and the minute, hour or
	 * day-of-month fields differ.
	 */
	public static boolean isDiffMinute (MedicalRecordNoteVO src, MedicalRecordNoteVO dest) {
		Calendar c1 = Calendar.getInstance();
		c1.setTimeInMillis(src.getMeasureDateTime());
		c1.set(Calendar.SECOND, 0);

		Calendar c2 = Calendar.getInstance();
		c2.setTimeInMillis(dest.getMeasureDateTime());
		c2.set(Calendar.SECOND, 1);
		
		long differenceTime = DateUtils.calculateDifferenceInMinutes2(c1.getTimeInMillis(), c2.getTimeInMillis());
		if (differenceTime >= 0) {
			if (c1.get(Calendar.MINUTE) != c2.get(Calendar.MINUTE)) {
				return true;
			}
			else if (c1.get(Calendar.HOUR_OF_DAY) != c2.get(Calendar.HOUR_OF_DAY) ||
					 c1.get(Calendar.DAY_OF_MONTH) != c2.get(Calendar.DAY_OF_MONTH)) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Both times are moved to midnight with hour, minute and second cleared. The result is true
	 * when calculateDifferenceDays is at least 0 and the day, month or year differ.
	 */
	public boolean isDiffDate (MedicalRecordNoteVO src, MedicalRecordNoteVO dest) {
		Calendar c1 = Calendar.getInstance();
		c1.setTimeInMillis(src.getMeasureDateTime());
		c1.set(Calendar.HOUR_OF_DAY, 0);
		c1.set(Calendar.MINUTE, 0);
		c1.set(Calendar.SECOND, 0);

		Calendar c2 = Calendar.getInstance();
		c2.setTimeInMillis(dest.getMeasureDateTime());
		c2.set(Calendar.HOUR_OF_DAY, 0);
		c2.set(Calendar.MINUTE, 0);
		c2.set(Calendar.SECOND, 0);
		
		long differenceDays = DateUtils.calculateDifferenceDays(c1.getTime(), c2.getTime());
		if (differenceDays >= 0) {
			if (c1.get(Calendar.DAY_OF_MONTH) != c2.get(Calendar.DAY_OF_MONTH)) {
				return true;
			}
			else if (c1.get(Calendar.MONTH) != c2.get(Calendar.MONTH) || 
					c1.get(Calendar.YEAR) != c2.get(Calendar.YEAR)) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Recomputes header flags next to pos. For pos > 0, rows pos..pos+1 (or just pos at the end)
	 * are compared against row pos-1. For pos == 0, row 0 always gets a header and row 1 is
	 * compared with row 0.
	 */
	private void refreshTitleList(int pos) {
		// Example with 6 notes and pos 3: fromIndex is 2 and toIndex is 4, so rows 3 and 4 are
		// checked against row 2; with pos 5, only row 5 is checked.
		if (pos > 0) {
			int fromIndex = pos - 1;
			int toIndex = pos < mNotes.size() - 1 ? pos + 1 : pos;
			MedicalRecordNoteVO prev = mNotes.get(fromIndex);
			for (int i = fromIndex + 1; i <= toIndex; i++) {
				MedicalRecordNoteVO note = mNotes.get(i);
				if (isDiffDate(note, prev)) {
					mShowTitle.set(i, true);
					prev = note;
				}
				else {
					mShowTitle.set(i, false);
				}
			}
		}
		else if (pos == 0) {
			// Two or more notes: row 0 always heads a day, and row 1's flag is set to whether its
			// date differs from row 0.
			if (mNotes.size() > 0 && mNotes.size() > (pos + 1)) { 
				mShowTitle.set(pos, true);
				boolean diff = isDiffDate(mNotes.get(pos + 1), mNotes.get(pos));
				if (mShowTitle.get(pos + 1) == true) {
					if (diff == false) {
						mShowTitle.set(pos + 1, false);
					}
				}
				else {
					if (diff == true) {
						mShowTitle.set(pos + 1, true);
					}
				}
			}
			else if (mNotes.size() > 0 && mNotes.size() > pos) {
				if (mShowTitle.get(pos) == false) {
					mShowTitle.set(pos, true);
				}
			}
		}
	}

	/**
	 * Does nothing when the note is already present by equals. The note goes in at getInsertIndex
	 * with a provisional header flag, and refreshTitleList then corrects that flag and its
	 * neighbours. An existing selection moves to the new note, while no selection stays at -1.
	 */
	public boolean addNote(MedicalRecordNoteVO vo) {
		if (indexOfNoteList(vo) == -1) {
			int pos = getInsertIndex(mNotes, vo);
			mNotes.add(pos, vo);
			mShowTitle.add(pos, true);
			if (mSelectedItem != -1) {
				if (pos != mSelectedItem) {
					mSelectedItem = pos;
				}
			}
			
			refreshTitleList(pos);
			
			notifyDataSetChanged();
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Replaces the note at pos in place; a pos at or past the end returns false. The header flag
	 * is reset and recomputed around pos, and an existing selection moves to pos.
	 */
	public boolean updateNote(MedicalRecordNoteVO vo, int pos) {
		if (mNotes != null && pos < mNotes.size()) {
			mNotes.set(pos, vo);
			mShowTitle.set(pos, true);
			if (mSelectedItem != -1) {
				if (pos != mSelectedItem) {
					mSelectedItem = pos;
				}
			}
			
			refreshTitleList(pos);
			
			notifyDataSetChanged();
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Finds the note by minute-level time match, not by equals, and always clears the selection.
	 */
	public boolean removeNote(MedicalRecordNoteVO vo) {
		int pos = indexOfNoteList(mNotes, vo.getMeasureDateTime());
		if (pos != -1) {
			mNotes.remove(pos);
			mShowTitle.remove(pos);
			if (mSelectedItem != -1) {
				mSelectedItem = -1;
			}
			
			// Refreshing from the preceding row rechecks the row that slid into pos: removing
			// index 3 refreshes from 2, so rows 2 and 3 are checked against row 1.
			pos = pos > 0 ? pos-1 : 0;
			refreshTitleList(pos);
			
			notifyDataSetChanged();
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Receives the index in the note list of the row just clicked.
	 */
	public interface OnResultListener {
		public void OnResult(int index);
	}
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			ViewHolder holder = (ViewHolder)v.getTag();
			// Clicks on blank padding rows are ignored.
			if (holder.position < mNotes.size()) {
				if (mSelectedItem != ((ViewHolder)v.getTag()).position) {
					mSelectedItem = ((ViewHolder)v.getTag()).position;
				}
				
				// Clears the old highlight directly on the remembered view instead of rebinding
				// the list.
				if (mPrevSelectedItem != null) {
					((ViewHolder)mPrevSelectedItem.getTag()).mLlBody.setBackgroundResource(android.R.color.transparent);
				}
				
				if (mSelectedItem != -1) {
					mPrevSelectedItem = v;
					((ViewHolder)mPrevSelectedItem.getTag()).mLlBody.setBackgroundResource(R.mipmap.note_block4_selected);
					// mHandler is called without a null check, so it must be supplied.
					mHandler.OnResult(mSelectedItem);
				}
				else {
					mPrevSelectedItem = null;
				}
			}
		}
	};
	
	public static class ViewHolder {
		public LinearLayout mLlTitle;
		public TextView mTvDate;
		public LinearLayout mLlBody;
		private ImageView mIvBody;
		public TextView mTvTime;
		public TextView mTvNote;
		
		/**
		 * Position last bound to this row by getView, read by the click listener.
		 */
		public int position;
	}
	
}
