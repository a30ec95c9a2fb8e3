/*
 * Takes a note through its life from the main screen's note button: saved, reopened at the same
 * minute and changed in type and text, emptied, then deleted. After each step the database and the
 * chart are compared. Notes are kept as content strings made of a leading type number, three
 * semicolons, then the text. A final part builds an EditNoteAdapter directly over hand-made notes
 * to check row reuse and date headers.
 */
package com.cyrobex.tdlink.bm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.cyrobex.tdlink.bm.adapter.EditNoteAdapter;
import com.cyrobex.tdlink.bm.dao.MedicalRecordNoteDao;
import com.cyrobex.tdlink.bm.fragment.EditNoteFragment2;
import com.cyrobex.tdlink.bm.model.MedicalRecordNote;
import com.cyrobex.tdlink.bm.util.DbHelper;
import com.cyrobex.tdlink.bm.view.SearchMeterDialog;
import com.cyrobex.tdlink.bm.view.TMChart;
import com.cyrobex.tdlink.bm.vo.MedicalRecordNoteVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** Job 6: a note added, edited and deleted from the main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotesTest {

    private final Host host = new Host();

    @Test
    public void noteAddedEditedAndDeletedFromMainScreen() {
        UserFlows.standInMeter(host);
        MainActivity a = UserFlows.startMeasuring(host, new long[]{60, 30}, new double[]{37.2, 38.1});
        Calendar at = Calendar.getInstance();
        // Every openEditor call picks this same time, so each one finds the note saved before.
        at.setTimeInMillis(System.currentTimeMillis() - 45 * UserFlows.MINUTE);

        EditNoteFragment2 editor = openEditor(a, at);
        type(editor, "Fever after bath");
        assertEquals(Arrays.asList("0;;;Fever after bath"), stored(a));
        assertEquals(Arrays.asList("0;;;Fever after bath"), charted(a));

        // The editor opened at the same minute holds the note.
        editor = openEditor(a, at);
        assertEquals("Fever after bath", ((TextView) editor.getView().findViewById(R.id.et_note)).getText().toString());
        // The second type button stores the note with type 1, as the next assertions show.
        editor.getView().findViewById(R.id.type2).performClick();
        type(editor, "Gave medicine");
        assertEquals(Arrays.asList("1;;;Gave medicine"), stored(a));
        assertEquals(Arrays.asList("1;;;Gave medicine"), charted(a));

        // Kept with its type and no text; a new note's typed text goes when the editor switches to it.
        editor = openEditor(a, at);
        // Saving empty text keeps the note together with its type.
        type(editor, "");
        assertEquals(Arrays.asList("1;;;"), stored(a));
        UserFlows.tap(host, a.findViewById(R.id.ib_note));
        editor = (EditNoteFragment2) a.getSupportFragmentManager().findFragmentByTag(SearchMeterDialog.TAG);
        TextView text = editor.getView().findViewById(R.id.et_note);
        text.requestFocus();
        text.setText("Slept well");
        // Picking the time of the existing note loads that note, whose text is empty, so the text
        // typed into the fresh editor is dropped.
        UserFlows.pickDateAndTime(host, editor, at);
        assertEquals("", text.getText().toString());
        editor.getView().findViewById(R.id.btn_close).performClick();
        host.settle(300);

        editor = openEditor(a, at);
        editor.getView().findViewById(R.id.btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(300);
        assertEquals(Collections.emptyList(), stored(a));
        assertEquals(Collections.emptyList(), charted(a));
        assertNull(a.getSupportFragmentManager().findFragmentByTag(SearchMeterDialog.TAG));

        // The history's note list, newest first: a reused row shows no text for a note without
        // one, and the first row keeps a date header after a remove or an add above it.
        at.set(Calendar.HOUR_OF_DAY, 12);
        long day = 24 * 60 * UserFlows.MINUTE, now = at.getTimeInMillis();
        MedicalRecordNoteVO today = note(now, "1;;;Fever"), todayEarlier = note(now - UserFlows.MINUTE, "2;;;");
        MedicalRecordNoteVO older = note(now - 5 * day, "0;;;Bath");
        // Notes are given newest first: 12:00 with text, 11:59 without text, and one five days
        // older.
        EditNoteAdapter list = new EditNoteAdapter(a.getRecordFrag(), null, Arrays.asList(today, todayEarlier, older), null, -1);
        View row = list.getView(0, null, null);
        // The view of row 0, which showed Fever, is reused for row 1, and its note text must
        // become empty instead of keeping Fever.
        assertEquals("", ((EditNoteAdapter.ViewHolder) list.getView(1, row, null).getTag()).mTvNote.getText().toString());
        // Once today's first note is removed, 11:59 becomes row 0. It must now show the date
        // header it lacked as the second row of the day.
        list.removeNote(today);
        assertEquals(View.VISIBLE, ((EditNoteAdapter.ViewHolder) list.getView(0, row, null).getTag()).mLlTitle.getVisibility());
        list = new EditNoteAdapter(a.getRecordFrag(), null, Arrays.asList(older), null, -1);
        // Today's note is added above the older note, which moves to row 1. As a note on a
        // different day, it must keep its header.
        list.addNote(today);
        assertEquals(View.VISIBLE, ((EditNoteAdapter.ViewHolder) list.getView(1, row, null).getTag()).mLlTitle.getVisibility());
    }

    /**
     * Builds a bare value object with only the time and the content set.
     */
    private static MedicalRecordNoteVO note(long at, String content) {
        MedicalRecordNoteVO vo = new MedicalRecordNoteVO();
        vo.setMeasureDateTime(at);
        vo.setContent(content);
        return vo;
    }

    /** The note button, then the date and time of the note picked in the editor. */
    private EditNoteFragment2 openEditor(MainActivity a, Calendar at) {
        UserFlows.tap(host, a.findViewById(R.id.ib_note));
        EditNoteFragment2 editor = (EditNoteFragment2) a.getSupportFragmentManager().findFragmentByTag(SearchMeterDialog.TAG);
        UserFlows.pickDateAndTime(host, editor, at);
        return editor;
    }

    /** Types the text into the note and taps Save. */
    private void type(EditNoteFragment2 editor, String text) {
        TextView note = editor.getView().findViewById(R.id.et_note);
        note.requestFocus();
        note.setText(text);
        editor.getView().findViewById(R.id.btn_save).performClick();
        host.settle(300);
    }

    /**
     * Reads straight from the database through a new DAO, so the check does not depend on what the
     * screen holds.
     */
    private static List<String> stored(MainActivity a) {
        List<String> out = new ArrayList<>();
        for (MedicalRecordNote n : new MedicalRecordNoteDao(DbHelper.getDbHelper(a).openDb()).findMedicalRecordNoteByTime(null, null, false)) {
            out.add(n.getContent());
        }
        return out;
    }

    /**
     * The notes the chart view holds, compared against the database.
     */
    private static List<String> charted(MainActivity a) {
        List<String> out = new ArrayList<>();
        for (MedicalRecordNoteVO n : ((TMChart) a.findViewById(R.id.temperatureChart)).getNotes()) {
            out.add(n.getContent());
        }
        return out;
    }
}
