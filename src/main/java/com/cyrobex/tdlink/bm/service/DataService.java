/*
 * Wraps two DAOs, one for measurement records and one for their notes, behind a shared instance
 * built on one SQLite database. Query methods turn optional measurement types and dates into
 * strings for the record DAO and convert the returned rows into value objects. Only one
 * measurement type is turned into a value object; records of other types come back as null
 * entries. Notes are read as a list padded with nulls to at least four slots, and the string form
 * joins note contents until it reaches the first null. Deleting a record removes its notes through
 * the note DAO as well.
 */
package com.cyrobex.tdlink.bm.service;

import android.database.sqlite.SQLiteDatabase;

import com.cyrobex.tdlink.bm.constant.TDLinkEnum.NoteCategory;
import com.cyrobex.tdlink.bm.dao.MedicalRecordDao;
import com.cyrobex.tdlink.bm.dao.MedicalRecordNoteDao;
import com.cyrobex.tdlink.bm.model.MedicalRecord;
import com.cyrobex.tdlink.bm.model.MedicalRecordNote;
import com.cyrobex.tdlink.bm.util.DateUtils;
import com.cyrobex.tdlink.bm.vo.MedicalRecordNoteVO;
import com.cyrobex.tdlink.bm.vo.MedicalRecordVO;
import com.cyrobex.tdlink.bm.vo.TMRecordVO;
import com.taidoc.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 資料服務，包含量測記錄、量測數據等資料存取服務
 * <ul>
 * <li>使用 SQLite
 * </ul>
 */
public class DataService {

    /**
     * Both DAOs are built on the same database handle in the constructor, and the methods that act
     * on a record and its notes, such as deleteMedicalRecord, use them as a pair.
     */
    private MedicalRecordDao mMedicalRecordDao;
    private MedicalRecordNoteDao mMedicalRecordNoteDao;

    /**
     * Shared instance, set by the first newInstance call and returned by every later one.
     */
    private static DataService mDataService = null;

    /**
     * Synchronized, so concurrent first calls still create only one instance; once it exists, the
     * db and isDemo passed to later calls are not used.
     */
    public static synchronized DataService newInstance(SQLiteDatabase db, boolean isDemo) {
        if (mDataService == null) {
            mDataService = new DataService(db, isDemo);
        }
        return mDataService;
    }

    /**
     * 量測數據服务建構子
     *
     * @param db
     *            SQLiteDatabase
     */
    public DataService(SQLiteDatabase db, boolean isDemo) {

        // The constructor is public, so callers can also build instances that are separate from
        // the shared one held by newInstance.
        mMedicalRecordDao = new MedicalRecordDao(db);
        mMedicalRecordNoteDao = new MedicalRecordNoteDao(db);
    }

    /**
     * 更新量測記錄的狀態 <br/>
     *
     * @param curMedicalRecord
     *            MedicalRecord
     * @param isDemo
     *            boolean
     */
    public void updateMedicalRecordRecStatus(MedicalRecord curMedicalRecord, boolean isDemo) {
        mMedicalRecordDao.updateMedicalRecordRecStatus(curMedicalRecord, isDemo);
    }

    /**
     * 更新備註
     *
     * @param curMedicalRecord
     *            MedicalRecord
     * @param isDemo
     *            boolean
     */
    public void updateNote(MedicalRecord curMedicalRecord, boolean isDemo) {
        // Writes through the record DAO's content update, not the note DAO that insertNote and
        // deleteNote use.
        mMedicalRecordDao.updateMedicalRecordContent(curMedicalRecord, isDemo);
    }

    /**
     * 取得依量測器取得量測期間中最新的量測記錄
     *
     * @param measurementType
     *            MeasurementType
     * @return List<MedicalRecordVO>
     */
    public List<MedicalRecordVO> findLatestMedicalRecordByMeasureType(
            PCLinkLibraryEnum.MeasurementType measurementType, boolean isDemo) {
        // The measurement type reaches the DAO as the decimal string of its numeric value, or as
        // null when no type is given; every type-filtered query in this class uses the same
        // conversion.
        String measureType = null;
        if (measurementType != null) {
            measureType = String.valueOf(measurementType.getValue());
        }
        List<MedicalRecord> medRecords = mMedicalRecordDao.findLatestMedicalRecordByMeasureType(measureType, isDemo);
        // The result keeps one entry per record, and entries are null for records whose type has
        // no value object.
        return convertToVO(medRecords);
    }

    /**
     * 取得依量測器取得量測期間中最新的量測記錄
     *
     * @param measurementType
     *            MeasurementType
     * @param startDate
     *            Date
     * @param endDate
     *            Date
     * @param isDemo
     *            boolean
     * @return List<MedicalRecordVO>
     */
    public List<MedicalRecordVO> findLatestMedicalRecordByMeasureType(
            PCLinkLibraryEnum.MeasurementType measurementType, Date startDate, Date endDate, boolean isDemo) {

        String measureType = null;
        if (measurementType != null) {
            measureType = String.valueOf(measurementType.getValue());
        }
        // An absent date becomes an empty string, not null; a given date is formatted with
        // DateUtils' day-begin formatter for the start and day-end formatter for the end.
        String dateStartStr = "";
        if (startDate != null) {
            dateStartStr = DateUtils.getDayBeginToStringObj(startDate);
        }
        String dateEndStr = "";
        if (endDate != null) {
            dateEndStr = DateUtils.getDayEndToStringObj(endDate);
        }

        List<MedicalRecord> medRecords = mMedicalRecordDao.findLatestMedicalRecordByMeasureType(measureType,
                dateStartStr, dateEndStr, isDemo);
        return convertToVO(medRecords);
    }

    /**
     * 依量測器取得量測期間中的量測記錄
     *
     * @param measurementType
     *            MeasurementType
     * @return List<MedicalRecordVO>
     */
    public List<MedicalRecordVO> findMedicalRecordByMeasureType(PCLinkLibraryEnum.MeasurementType measurementType,
            boolean isDemo) {
        String measureType = null;
        if (measurementType != null) {
            measureType = String.valueOf(measurementType.getValue());
        }
        List<MedicalRecord> medRecords = mMedicalRecordDao.findMedicalRecordByMeasureType(measureType, isDemo);
        return convertToVO(medRecords);
    }

    /**
     * 依據量測器 + 時間取得量測期間中的量測記錄
     *
     * @param measurementType
     *            MeasurementType
     * @param startDate
     *            Date
     * @param endDate
     *            Date
     * @param isDemo
     *            boolean
     * @return List<MedicalRecordVO>
     */
    public List<MedicalRecordVO> findMedicalRecordByMeasureType(PCLinkLibraryEnum.MeasurementType measurementType,
            Date startDate, Date endDate, boolean isDemo) {

        String measureType = null;
        if (measurementType != null) {
            measureType = String.valueOf(measurementType.getValue());
        }
        String dateStartStr = "";
        if (startDate != null) {
            dateStartStr = DateUtils.getDayBeginToStringObj(startDate);
        }
        String dateEndStr = "";
        if (endDate != null) {
            dateEndStr = DateUtils.getDayEndToStringObj(endDate);
        }

        // Calls the DAO's date-range query, while the latest-record overload above calls a
        // different DAO method with the same converted arguments.
        List<MedicalRecord> medRecords = mMedicalRecordDao.findMedicalRecordByMTypeAndStartDateAndEndDate(measureType,
                dateStartStr, dateEndStr, isDemo);
        return convertToVO(medRecords);
    }

    /**
     * 取得 ID 取得量測記錄
     *
     * @param medicalRecordId
     *            int
     * @return MedicalRecordVO
     */
    public MedicalRecordVO findMedicalRecordByMedicalRecordId(int medicalRecordId, boolean isDemo) {
        // The id goes to the DAO as a string; the value object is null unless the record's
        // measurement type is 60.
        MedicalRecord medRecord = mMedicalRecordDao.findMedicalRecordByMedicalRecordId(
                String.valueOf(medicalRecordId), isDemo);
        return convertToMedicalRecordVO(medRecord);
    }

    /**
     * 取得資料庫全部的量測記錄
     *
     * @return List<MedicalRecord>
     */
    public List<MedicalRecord> findMedicalRecord(boolean isDemo) {

        // Returns raw MedicalRecord rows rather than value objects, using the same DAO query as
        // the type filter with a null type.
        return mMedicalRecordDao.findMedicalRecordByMeasureType(null, isDemo);
    }

    /**
     * 取得資料庫全部的量測記錄筆數
     *
     * @return int
     */
    public int findMedicalRecordCount(boolean isDemo) {
        // Passes null for the type and both dates, whereas the date-filtered count overload passes
        // empty strings for absent dates.
        return mMedicalRecordDao.findMedicalRecordCountByMTypeAndStartDateAndEndDate(null, null, null, isDemo);
    }

    /**
     * 查詢量測記錄備註數量
     *
     * @param medicalRecordId
     *            int
     * @return int
     */
    public int findMedicalRecordNoteCount(int medicalRecordId, boolean isDemo) {
        return mMedicalRecordNoteDao.findMedicalRecordNoteCountByMedicalRecordId(String.valueOf(medicalRecordId),
                isDemo);
    }

    /**
     * 查詢量測記錄備註數量
     *
     * @param startDate
     *            long
     * @param endDate
     *            long
     * @return int
     */
    public int findMedicalRecordNoteCount(long startDate, long endDate, boolean isDemo) {
        // The long bounds go to the DAO as decimal strings as given, with no day-begin or day-end
        // formatting, unlike the Date-based queries.
        return mMedicalRecordNoteDao.findMedicalRecordNoteCountByTime(String.valueOf(startDate),
                String.valueOf(endDate), isDemo);
    }

    /**
     * 刪除全部資料
     */
    public void deleteAll() {
        // 刪除量測記錄
        mMedicalRecordDao.deleteAll();
        // 刪除量測記錄備註
        mMedicalRecordNoteDao.deleteAll();
    }

    /**
     * 刪除指定資料
     *
     * @param medicalRecordId
     *            int
     */
    public void deleteMedicalRecord(int medicalRecordId) {
        // 刪除量測記錄
        mMedicalRecordDao.deleteMedicalRecord(medicalRecordId);
        // 刪除量測記錄備註
        mMedicalRecordNoteDao.deleteMedicalRecord(String.valueOf(medicalRecordId));
    }

    /**
     * 新增量測記錄的備註
     *
     * @param medicalRecordId
     *            int
     * @param category
     *            NoteCategory
     * @param content
     *            String
     * @param isDemo
     *            boolean
     */
    public void insertNote(int medicalRecordId, NoteCategory category, String content, boolean isDemo) {
        // insert
        MedicalRecordNote record = new MedicalRecordNote();
        // category must be non-null because its value is read; isDemo is stored as 1 or 0, the
        // same encoding ImportService uses for records.
        record.setMedicalRecordId(medicalRecordId);
        record.setCategory(category.getValue());
        record.setContent(content);
        record.setIsDemo(isDemo ? 1 : 0);
        mMedicalRecordNoteDao.insertMedicalRecordNote(record);
    }

    /**
     * 刪除量測記錄的指定備註
     *
     * @param noteId
     *            int
     * @return int
     */
    public int deleteNote(int noteId) {
        // delete
        return mMedicalRecordNoteDao.deleteMedicalRecordNote(String.valueOf(noteId));
    }

    /**
     * 取得在該筆量測記錄下的所有備註(String)，每個備註(最多四筆)以換行分隔，例如:<br/>
     * <p/>
     * 備註內容1<br/>
     * 備註內容2<br/>
     *
     * @param medicalRecordId
     *            int
     * @param isDemo
     *            boolean
     * @return String
     */
    public String findMedicalRecordNoteToString(int medicalRecordId, boolean isDemo) {
        // findMedicalRecordNote always returns at least four entries with nulls as trailing
        // padding, so the join below stops at the first null; for example notes "a" and "b" come
        // back as [a, b, null, null] and give "a\r\nb".
        List<MedicalRecordNoteVO> notes = findMedicalRecordNote(medicalRecordId, isDemo);
        StringBuilder noteStr = new StringBuilder();
        if (notes.isEmpty()) {
            return noteStr.toString();
        }
        Iterator<MedicalRecordNoteVO> iterator = notes.iterator();
        MedicalRecordNoteVO headVO = null;
        if (iterator.hasNext()) {
            headVO = iterator.next();
            // With no stored notes the first slot is padding, so the result is an empty string.
            if (headVO == null) {
                return noteStr.toString();
            }
        }
        noteStr.append(headVO.getContent());
        while (iterator.hasNext()) {
            MedicalRecordNoteVO noteVO = iterator.next();
            if (noteVO == null) {
                return noteStr.toString();
            }
            // Contents are separated by CRLF and no separator follows the last one.
            noteStr.append("\r\n").append(noteVO.getContent());
        }
        return noteStr.toString();
    }

    /**
     * 取得在該筆量測記錄下的所有備註(Object)
     *
     * @param medicalRecordId
     *            int
     * @param isDemo
     *            boolean
     * @return List<MedicalRecordNoteVO>
     */
    public List<MedicalRecordNoteVO> findMedicalRecordNote(int medicalRecordId, boolean isDemo) {
        // Each stored note becomes a value object carrying its id, category and content, in the
        // order the DAO returns them.
        List<MedicalRecordNote> notes = mMedicalRecordNoteDao.findMedicalRecordNoteById(String.valueOf(medicalRecordId), isDemo);
        List<MedicalRecordNoteVO> noteVOs = new ArrayList<MedicalRecordNoteVO>();
        for (MedicalRecordNote note : notes) {
            MedicalRecordNoteVO noteVO = new MedicalRecordNoteVO();
            noteVO.setMedicalRecordNoteId(note.getId());
            // Stored category codes 1 to 4 map to Diet, Exercise, InsulinAndPill and Medication;
            // any other code, including 0 or a negative value, becomes Other.
            switch (note.getCategory()) {
                case 1:
                    noteVO.setNoteCategory(NoteCategory.Diet);
                    break;
                case 2:
                    noteVO.setNoteCategory(NoteCategory.Exercise);
                    break;
                case 3:
                    noteVO.setNoteCategory(NoteCategory.InsulinAndPill);
                    break;
                case 4:
                    noteVO.setNoteCategory(NoteCategory.Medication);
                    break;
                default:
                    noteVO.setNoteCategory(NoteCategory.Other);
                    break;
            }
            noteVO.setContent(note.getContent());
            noteVOs.add(noteVO);
        }
        // 不足四筆時以 null 補齊
        int nullAddCount = 4 - noteVOs.size();
        // With more than four notes the count is negative and nothing is appended, so the list is
        // never cut short; with one note three nulls are appended, giving a size of four.
        for (int i = 0; i < nullAddCount; ++i) {
            noteVOs.add(null);
        }
        return noteVOs;
    }

    /**
     * 查詢備註內容
     *
     * @param noteId
     *            int
     * @param isDemo
     *            boolean
     * @return List<MedicalRecordNote>
     */
    public List<MedicalRecordNote> findMedicalRecordNoteByNoteId(int noteId, boolean isDemo) {
        // Looks up by note id, as RecordFragment passes it. It returns the raw notes without the
        // null padding.
        return mMedicalRecordNoteDao.findMedicalRecordNoteById(String.valueOf(noteId), isDemo);
    }

    /**
     * Counts one type over all dates, passing null for both dates.
     */
    public int findMedicalRecordCountByMeasureType(PCLinkLibraryEnum.MeasurementType measurementType, boolean isDemo) {
        String measureType = null;
        if (measurementType != null) {
            measureType = String.valueOf(measurementType.getValue());
        }
        return mMedicalRecordDao.findMedicalRecordCountByMTypeAndStartDateAndEndDate(measureType, null, null, isDemo);
    }

    /**
     * Uses the same conversions as the date-filtered finders: empty strings for absent dates and
     * null for an absent type.
     */
    public int findMedicalRecordCountByMeasureType(PCLinkLibraryEnum.MeasurementType measurementType, Date startDate, Date endDate, boolean isDemo) {
        String dateStartStr = "";
        if (startDate != null) {
            dateStartStr = DateUtils.getDayBeginToStringObj(startDate);
        }
        String dateEndStr = "";
        if (endDate != null) {
            dateEndStr = DateUtils.getDayEndToStringObj(endDate);
        }
        String measureType = null;
        if (measurementType != null) {
            measureType = String.valueOf(measurementType.getValue());
        }
        return mMedicalRecordDao.findMedicalRecordCountByMTypeAndStartDateAndEndDate(measureType, dateStartStr, dateEndStr, isDemo);
    }

    // Helper
    private MedicalRecordVO convertToMedicalRecordVO(MedicalRecord medicalRecord) {
        // Only measurement type 60 produces a TMRecordVO; type 12 and every other type leave the
        // result null.
        MedicalRecordVO medicalRecordVO = null;
        switch (medicalRecord.getMeasurementType()) {
            case 12:
                break;
            case 60:
                medicalRecordVO = new TMRecordVO();
                medicalRecordVO.setMedicalRecordId(medicalRecord.getId());
                // The stored measure time is epoch milliseconds.
                medicalRecordVO.setMeasureDate(new Date(medicalRecord.getMeasureDateTime()));
                medicalRecordVO.setRecStatus(medicalRecord.getRecStatus());
                medicalRecordVO.setDataSysId(medicalRecord.getDataSysId());
                // For this type, value1 holds the temperature, which ImportService fills with the
                // object temperature when it converts a TemperatureRecord.
                double value = medicalRecord.getValue1();
                ((TMRecordVO) medicalRecordVO).setTemperature(value);
                break;
            default:
                break;
        }

        return medicalRecordVO;
    }

    /**
     * The output keeps the order and size of the input, with one value object or null per record.
     */
    private List<MedicalRecordVO> convertToVO(List<MedicalRecord> medicalRecords) {
        List<MedicalRecordVO> medicalRecordVOs = new ArrayList<MedicalRecordVO>();
        for (MedicalRecord medicalRecord : medicalRecords) {
            medicalRecordVOs.add(convertToMedicalRecordVO(medicalRecord));
        }
        return medicalRecordVOs;
    }
}
