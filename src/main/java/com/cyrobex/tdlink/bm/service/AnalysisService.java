/*
 * Reads stored health measurements and notes through two DAOs sharing one SQLiteDatabase, turns
 * each row into a value object for its kind, and computes summary statistics for charts. The
 * glucose, pressure, temperature and weight finders each turn optional start and end dates into
 * day-bounded strings and query by measurement type. They then copy chosen value columns into
 * typed fields, such as value1 as glucose and value4 as the glucose slot. The two statistics
 * methods call those finders, read target limits from shared preferences, sort each reading into
 * low, normal or high, and average the sums. The remaining lookups pass through to the record DAO,
 * and most wrap rows with a converter that only handles temperature records.
 */
package com.cyrobex.tdlink.bm.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.cyrobex.tdlink.bm.constant.PreferenceDefaultValue;
import com.cyrobex.tdlink.bm.constant.TDLinkEnum;
import com.cyrobex.tdlink.bm.dao.MedicalRecordDao;
import com.cyrobex.tdlink.bm.dao.MedicalRecordNoteDao;
import com.cyrobex.tdlink.bm.model.MedicalRecord;
import com.cyrobex.tdlink.bm.model.MedicalRecordNote;
import com.cyrobex.tdlink.bm.util.DateUtils;
import com.cyrobex.tdlink.bm.util.MedicalRecordUtils;
import com.cyrobex.tdlink.bm.util.SharePreferencesUtils;
import com.cyrobex.tdlink.bm.vo.BGRecordVO;
import com.cyrobex.tdlink.bm.vo.BGStatisticsChartVO;
import com.cyrobex.tdlink.bm.vo.BPRecordVO;
import com.cyrobex.tdlink.bm.vo.BPStatisticsChartVO;
import com.cyrobex.tdlink.bm.vo.MedicalRecordNoteVO;
import com.cyrobex.tdlink.bm.vo.MedicalRecordVO;
import com.cyrobex.tdlink.bm.vo.TMRecordVO;
import com.cyrobex.tdlink.bm.vo.WeightRecordVO;
import com.taidoc.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class AnalysisService {
    /**
     * Record DAO, used by every query method except findNotes.
     */
    private MedicalRecordDao mMedicalRecordDao;
    /**
     * Process-wide instance created lazily by newInstance; once set it is never replaced, so later
     * database and isDemo arguments are ignored.
     */
    private static AnalysisService sAnalysisService;
    /**
     * Note DAO, read only by findNotes.
     */
    private MedicalRecordNoteDao mMedicalRecordNoteDao;

    /**
     * Synchronized so two threads calling at once cannot each build an instance. The database
     * handle from the first call is the one every later caller shares; passing a different handle
     * afterwards has no effect.
     */
    public synchronized static AnalysisService newInstance(SQLiteDatabase sqLiteDatabase,
                                                           boolean isDemo) {
        if (sAnalysisService == null) {
            sAnalysisService = new AnalysisService(sqLiteDatabase, isDemo);
        }
        return sAnalysisService;
    }

    /**
     * isDemo is not used here. Both DAOs share the same database handle.
     */
    public AnalysisService(SQLiteDatabase sqLiteDatabase,
                           boolean isDemo) {
        mMedicalRecordDao = new MedicalRecordDao(sqLiteDatabase);
        mMedicalRecordNoteDao = new MedicalRecordNoteDao(sqLiteDatabase);
    }

    /**
     * Returns glucose readings for whole days from the start day to the end day. A null start
     * sends an empty string as the lower bound, leaving its meaning to the DAO; a null end means
     * today. Each row's value4, cast to int, is mapped by MedicalRecordUtils to the slot that
     * findBGStatisticsChartInformation switches on. An empty DAO result yields an empty list,
     * never null.
     */
    public List<BGRecordVO> findGlucoseMedicalRecords(Date startDate,
                                                      Date endDate, boolean isDemo) {
        String startDateString = "";
        String endDateString = "";

        if (startDate != null) {
            startDateString = DateUtils.getDayBeginToStringObj(startDate);
        }

        // Defaulting here, before formatting, keeps the DAO from ever receiving a null end bound.
        if (endDate == null) {
            Calendar calendar = Calendar.getInstance();
            endDate = calendar.getTime();
        }
        endDateString = DateUtils.getDayEndToStringObj(endDate);

        String measurementType = String.valueOf(PCLinkLibraryEnum.MeasurementType.BG
                .getValue());
        List<MedicalRecord> tempResult = mMedicalRecordDao
                .findMedicalRecordByMTypeAndStartDateAndEndDate(measurementType, startDateString,
                        endDateString, isDemo);
        List<BGRecordVO> result = new ArrayList<BGRecordVO>();
        for (MedicalRecord medicalRecord : tempResult) {
            BGRecordVO bgRecordVO = new BGRecordVO();
            bgRecordVO.setMedicalRecordId(medicalRecord.getId());
            // The stored measure time is read as epoch milliseconds by the Date constructor.
            bgRecordVO.setMeasureDate(new Date(medicalRecord.getMeasureDateTime()));
            bgRecordVO.setGlucose(medicalRecord.getValue1());
            bgRecordVO.setSlot(MedicalRecordUtils
                    .getBloodGlucoseType((int) medicalRecord.getValue4()));
            result.add(bgRecordVO);
        }

        return result;
    }

    /**
     * Uses the same date handling as the glucose finder; value1, value2 and value3 become
     * systolic, diastolic and pulse, the three fields findBPStatisticsChartInformation classifies
     * and averages.
     */
    public List<BPRecordVO> findPressureRecords(Date startDate, Date endDate,
                                                boolean isDemo) {
        String startDateString = "";
        String endDateString = "";

        if (startDate != null) {
            startDateString = DateUtils.getDayBeginToStringObj(startDate);
        }

        if (endDate == null) {
            Calendar calendar = Calendar.getInstance();
            endDate = calendar.getTime();
        }
        endDateString = DateUtils.getDayEndToStringObj(endDate);

        String measurementType = String.valueOf(PCLinkLibraryEnum.MeasurementType.BP
                .getValue());
        List<MedicalRecord> tempResult = mMedicalRecordDao
                .findMedicalRecordByMTypeAndStartDateAndEndDate(measurementType, startDateString,
                        endDateString, isDemo);

        List<BPRecordVO> result = new ArrayList<BPRecordVO>();
        BPRecordVO bpRecordVO = null;
        for (MedicalRecord medicalRecord : tempResult) {
            // A fresh object is made on each pass; reusing one would leave the list holding the
            // same entry repeated.
            bpRecordVO = new BPRecordVO();
            bpRecordVO.setMedicalRecordId(medicalRecord.getId());
            bpRecordVO.setMeasureDate(new Date(medicalRecord.getMeasureDateTime()));
            bpRecordVO.setSystolic(medicalRecord.getValue1());
            bpRecordVO.setDiastolic(medicalRecord.getValue2());
            bpRecordVO.setPulse(medicalRecord.getValue3());

            result.add(bpRecordVO);
        }

        return result;
    }

    /**
     * Temperature rows are fetched with the Ear measurement type; besides value1 as temperature,
     * each carries both a measure and a start timestamp.
     */
    public List<TMRecordVO> findTemperatureRecords(Date startDate,
                                                   Date endDate, boolean isDemo) {
        String startDateString = "";
        String endDateString = "";

        if (startDate != null) {
            startDateString = DateUtils.getDayBeginToStringObj(startDate);
        }

        if (endDate == null) {
            Calendar calendar = Calendar.getInstance();
            endDate = calendar.getTime();
        }
        endDateString = DateUtils.getDayEndToStringObj(endDate);

        String measurementType = String.valueOf(PCLinkLibraryEnum.MeasurementType.Ear
                .getValue());
        List<MedicalRecord> tempResult = mMedicalRecordDao
                .findMedicalRecordByMTypeAndStartDateAndEndDate(measurementType, startDateString,
                        endDateString, isDemo);
        List<TMRecordVO> result = new ArrayList<TMRecordVO>();
        for (MedicalRecord medicalRecord : tempResult) {
            TMRecordVO tmRecordVO = new TMRecordVO();
            tmRecordVO.setMedicalRecordId(medicalRecord.getId());
            tmRecordVO.setMeasureDate(new Date(medicalRecord.getMeasureDateTime()));
            tmRecordVO.setStartDate(new Date(medicalRecord.getStartDateTime()));
            tmRecordVO.setTemperature(medicalRecord.getValue1());

            result.add(tmRecordVO);
        }
        return result;
    }

    /**
     * Unlike the other finders, the start is formatted with getDayToStringObj rather than
     * getDayBeginToStringObj, and no measurement type is passed, since notes come from their own
     * DAO.
     */
    public List<MedicalRecordNoteVO> findNotes(Date startDate,
                                               Date endDate, boolean isDemo) {
        String startDateString = "";
        String endDateString = "";

        if (startDate != null) {
            startDateString = DateUtils.getDayToStringObj(startDate);
        }

        if (endDate == null) {
            Calendar calendar = Calendar.getInstance();
            endDate = calendar.getTime();
        }
        endDateString = DateUtils.getDayEndToStringObj(endDate);

        List<MedicalRecordNote> tempResult = mMedicalRecordNoteDao
                .findMedicalRecordNoteByTime(startDateString,
                        endDateString, isDemo);
        List<MedicalRecordNoteVO> result = new ArrayList<MedicalRecordNoteVO>();
        for (MedicalRecordNote medicalRecord : tempResult) {
            MedicalRecordNoteVO medicalRecordNoteVO = new MedicalRecordNoteVO();
            medicalRecordNoteVO.setMedicalRecordNoteId(medicalRecord.getId());
            medicalRecordNoteVO.setMeasureDateTime(medicalRecord.getMeasureDateTime());
            medicalRecordNoteVO.setContent(medicalRecord.getContent());
            // Every note gets the Other category; nothing from the stored row decides it.
            medicalRecordNoteVO.setNoteCategory(TDLinkEnum.NoteCategory.Other);
            result.add(medicalRecordNoteVO);
        }

        return result;
    }

    /**
     * Uses the DAO's OrderByDate query, so the list keeps that query's order; value1 is taken as
     * weight and value3 as BMI, while value2 is not read.
     */
    public List<WeightRecordVO> findWeightRecords(Date startDate, Date endDate,
                                                  boolean isDemo) {
        String startDateString = "";
        String endDateString = "";

        if (startDate != null) {
            startDateString = DateUtils.getDayBeginToStringObj(startDate);
        }

        if (endDate == null) {
            Calendar calendar = Calendar.getInstance();
            endDate = calendar.getTime();
        }
        endDateString = DateUtils.getDayEndToStringObj(endDate);

        String measurementType = String.valueOf(PCLinkLibraryEnum.MeasurementType.BodyWeight
                .getValue());
        List<MedicalRecord> tempResult = mMedicalRecordDao
                .findMedicalRecordByMTypeAndStartDateAndEndDateOrderByDate(measurementType
                        , startDateString, endDateString, isDemo);
        WeightRecordVO weightRecordVO = null;
        List<WeightRecordVO> result = new ArrayList<WeightRecordVO>();
        for (MedicalRecord medicalRecord : tempResult) {
            weightRecordVO = new WeightRecordVO();
            weightRecordVO.setMedicalRecordId(medicalRecord.getId());
            weightRecordVO.setMeasureDate(new Date(medicalRecord.getMeasureDateTime()));
            weightRecordVO.setWeight(medicalRecord.getValue1());
            weightRecordVO.setBMI(medicalRecord.getValue3());
            result.add(weightRecordVO);
        }

        return result;
    }

    /**
     * calculate target
     */
    public HashMap<TDLinkEnum.SlotType, BGStatisticsChartVO> findBGStatisticsChartInformation
            (Date startDate, Date endDate, Context app, boolean isDemo) {
        // Returns null, not an empty map, when the range has no glucose rows, so callers must
        // check before reading. Otherwise the map always holds exactly the keys AC, PC, Gen and
        // All, even when every reading was skipped as out of range; then all counts and averages
        // are zero.
        List<BGRecordVO> dataList = findGlucoseMedicalRecords(startDate, endDate, isDemo);
        HashMap<TDLinkEnum.SlotType, BGStatisticsChartVO> hashMap = null;
        if (dataList.size() == 0) {
            // no data to analyze
            return hashMap;
        }
        // Passed to calAvg as the digit argument so every glucose average keeps one decimal place.
        final int ONE_DIGIT = 1;
        hashMap = new HashMap<TDLinkEnum.SlotType, BGStatisticsChartVO>();

        // Each limit falls back to a PreferenceDefaultValue constant when unset; the cast to
        // Integer fails at runtime if the stored value has another type.
        int AC_TARGET_LOW = (Integer) SharePreferencesUtils
                .getValueFromSharedPreferences(app, "AC_TARGET_LOW",
                        PreferenceDefaultValue.AC_TARGET_LOW);
        int AC_TARGET_HIGH = (Integer) SharePreferencesUtils
                .getValueFromSharedPreferences(app,
                        "AC_TARGET_HIGH",
                        PreferenceDefaultValue.AC_TARGET_HIGH);
        int PC_TARGET_LOW = (Integer) SharePreferencesUtils
                .getValueFromSharedPreferences(app,
                        "PC_TARGET_LOW",
                        PreferenceDefaultValue.PC_TARGET_LOW);
        int PC_TARGET_HIGH = (Integer) SharePreferencesUtils
                .getValueFromSharedPreferences(app,
                        "PC_TARGET_HIGH",
                        PreferenceDefaultValue.PC_TARGET_HIGH);
        int GEN_TARGET_LOW = (Integer) SharePreferencesUtils
                .getValueFromSharedPreferences(app,
                        "GEN_TARGET_LOW",
                        PreferenceDefaultValue.GEN_TARGET_LOW);
        int GEN_TARGET_HIGH = (Integer) SharePreferencesUtils
                .getValueFromSharedPreferences(app,
                        "GEN_TARGET_HIGH",
                        PreferenceDefaultValue.GEN_TARGET_HIGH);
        // BG target
        BGStatisticsChartVO allTarget = new BGStatisticsChartVO();
        BGStatisticsChartVO genTarget = new BGStatisticsChartVO();
        BGStatisticsChartVO acTarget = new BGStatisticsChartVO();
        BGStatisticsChartVO pcTarget = new BGStatisticsChartVO();

        double allTotal = 0;
        double acTotal = 0;
        double pcTotal = 0;
        double genTotal = 0;
        double fastTotal = 0;
        // sum glucose values overall and per slot
        for (BGRecordVO data : dataList) {
            // Readings below 20.0 or above 600.0 are neither summed nor counted, so they touch no
            // average and no bucket.
            if (data.getGlucose() < 20.0
                    || data.getGlucose() > 600.0) {
                // out of bound
                continue;
            }
            // allTotal grows for every in-range reading but QC, as allCount below comes only from
            // the AC, PC and General slot counts, and the "All" average divides one by the other.
            if (data.getSlot() != PCLinkLibraryEnum.BloodGlucoseType.QC) {
                allTotal += data.getGlucose();
            }
            // QC readings, and any other slot without a case, fall through, so they add to no
            // per-slot sum or count.
            switch (data.getSlot()) {
                case AC:
                    acTotal += data.getGlucose();
                    defineTargetRange(AC_TARGET_LOW, AC_TARGET_HIGH, data.getGlucose(), acTarget);
                    break;
                case PC:
                    pcTotal += data.getGlucose();
                    defineTargetRange(PC_TARGET_LOW, PC_TARGET_HIGH, data.getGlucose(), pcTarget);
                    break;
                case General:
                    genTotal += data.getGlucose();
                    defineTargetRange(GEN_TARGET_LOW, GEN_TARGET_HIGH, data.getGlucose(), genTarget);
                    break;
            }
        }

        // The All bucket is built from the three slot buckets rather than counted on its own, so
        // its low, normal and high counts always add up to its total. Example: 3 AC, 2 PC and 0
        // General counted readings give allCount 5.
        int allCount = (int) (acTarget.getTotalCount() + pcTarget.getTotalCount() + genTarget.getTotalCount());
        int lowCount = (int) (acTarget.getLowCount() + pcTarget.getLowCount() + genTarget.getLowCount());
        int normalCount = (int) (acTarget.getNormalCount() + pcTarget.getNormalCount() + genTarget.getNormalCount());
        int highCount = (int) (acTarget.getHighCount() + pcTarget.getHighCount() + genTarget.getHighCount());
        allTarget.setTotalCount(allCount);
        allTarget.setLowCount(lowCount);
        allTarget.setNormalCount(normalCount);
        allTarget.setHighCount(highCount);
        // The count guard keeps calAvg from dividing by zero, which for doubles gives NaN; empty
        // slots report 0 instead. Example: AC readings 100, 110 and 125 sum to 335, and 335/3 =
        // 111.666… is stored as 111.7.
        acTarget.setAvg(acTarget.getTotalCount() > 0 ? calAvg(acTotal, acTarget.getTotalCount(), ONE_DIGIT) : 0);
        pcTarget.setAvg(pcTarget.getTotalCount() > 0 ? calAvg(pcTotal, pcTarget.getTotalCount(), ONE_DIGIT) : 0);
        genTarget.setAvg(genTarget.getTotalCount() > 0 ? calAvg(genTotal, genTarget.getTotalCount(), ONE_DIGIT) : 0);
        // Divides the non-QC sum by the combined AC, PC and General count.
        allTarget.setAvg(allCount > 0 ? calAvg(allTotal, allTarget.getTotalCount(), ONE_DIGIT) : 0);

        hashMap.put(TDLinkEnum.SlotType.AC, acTarget);
        hashMap.put(TDLinkEnum.SlotType.PC, pcTarget);
        hashMap.put(TDLinkEnum.SlotType.Gen, genTarget);
        hashMap.put(TDLinkEnum.SlotType.All, allTarget);

        return hashMap;
    }

    public BPStatisticsChartVO findBPStatisticsChartInformation(Date startDate, Date endDate,
                                                                Context app, boolean isDemo) {
        // Returns null when there are no pressure rows. Unlike glucose, no reading is filtered
        // out, so totalCount equals the row count, and one object carries the combined
        // classification plus three averages.
        List<BPRecordVO> dataList = findPressureRecords(startDate, endDate, isDemo);

        if (dataList.size() == 0) {
            // no data
            return null;
        }
        // Digit 0 makes calAvg round each pressure and pulse average to a whole number.
        final int ALL_DIGIT = 0;
        int SYS_TARGET_LOW = (Integer) SharePreferencesUtils
                .getValueFromSharedPreferences(app,
                        "SYS_TARGET_LOW",
                        PreferenceDefaultValue.SYS_TARGET_LOW);
        int SYS_TARGET_HIGH = (Integer) SharePreferencesUtils
                .getValueFromSharedPreferences(app,
                        "SYS_TARGET_HIGH",
                        PreferenceDefaultValue.SYS_TARGET_HIGH);
        int DIA_TARGET_LOW = (Integer) SharePreferencesUtils
                .getValueFromSharedPreferences(app,
                        "DIA_TARGET_LOW",
                        PreferenceDefaultValue.DIA_TARGET_LOW);
        int DIA_TARGET_HIGH = (Integer) SharePreferencesUtils
                .getValueFromSharedPreferences(app,
                        "DIA_TARGET_HIGH",
                        PreferenceDefaultValue.DIA_TARGET_HIGH);

        // Holds the counts for every reading; pressure has no per-slot buckets, so this single
        // object is the whole result.
        BPStatisticsChartVO allTarget = new BPStatisticsChartVO();
        double sysTotal = 0;
        double diaTotal = 0;
        double allTotal = 0;

        for (BPRecordVO data : dataList) {
            // Each reading lands in exactly one of low, normal or high, judged on systolic and
            // diastolic together.
            defineTargetRange(SYS_TARGET_LOW, SYS_TARGET_HIGH, data.getSystolic(),
                    DIA_TARGET_LOW, DIA_TARGET_HIGH, data.getDiastolic(), allTarget);
            sysTotal += data.getSystolic();
            diaTotal += data.getDiastolic();
            // allTotal holds the pulse sum, which becomes the average pulse below.
            allTotal += data.getPulse();
        }
        // Example: systolic 118, 124 and 131 sum to 373; 373/3 = 124.33… rounds to 124.
        allTarget.setAvgSystolic(allTarget.getTotalCount() > 0 ?
                calAvg(sysTotal, allTarget.getTotalCount(), ALL_DIGIT) : 0);
        allTarget.setAvgDiastolic(allTarget.getTotalCount() > 0 ?
                calAvg(diaTotal, allTarget.getTotalCount(), ALL_DIGIT) : 0);
        allTarget.setAvgPulse(allTarget.getTotalCount() > 0 ?
                calAvg(allTotal, allTarget.getTotalCount(), ALL_DIGIT) : 0);
        return allTarget;

    }

    /**
     * Divides total by count, then rounds with Math.round, which sends halves upward. With digit 1
     * the scale factor is 10, so 83.333 becomes round(833.33) = 833, then 83.3. With digit 0 or
     * less the quotient is rounded to a whole number, so 120.6 becomes 121. Callers guard against
     * a zero count, since the quotient would then be NaN or infinite.
     */
    private double calAvg(double total, double count, int digit) {
        double result = 0;
        result = total / count;
        if (digit > 0) {
            result = (double) (Math.round(result * (digit * 10))) / (digit * 10);
        } else {
            result = (double) Math.round(result);
        }
        return result;
    }

    /**
     * Both bounds are inclusive: a value equal to the low or the high limit counts as normal.
     * Example with limits 70 and 130: 69 is low, 70 and 130 are normal, 131 is high. The total is
     * bumped on every call, so low plus normal plus high always equals total.
     */
    private void defineTargetRange(double targetLow, double targetHigh, double targetValue,
                                   BGStatisticsChartVO target) {
        if (targetValue < targetLow) {
            // low
            target.setLowCount(target.getLowCount() + 1);
        } else if (targetValue > targetHigh) {
            // high
            target.setHighCount(target.getHighCount() + 1);
        } else {
            // normal
            target.setNormalCount(target.getNormalCount() + 1);
        }
        target.setTotalCount(target.getTotalCount() + 1);
    }

    /**
     * Low needs both pressures under their low limits, while high needs only one at or above its
     * high limit, so a value equal to the limit counts as high, unlike the glucose check. Example
     * with systolic limits 90/140 and diastolic limits 60/90: 85/70 is normal, since the diastolic
     * value is not low; 120/90 is high; 85/55 is low.
     */
    private void defineTargetRange(double sysLow, double sysHigh, double sysTarget, double diaLow,
                                   double diaHigh, double diaTarget, BPStatisticsChartVO target) {
        if (sysTarget < sysLow && diaTarget < diaLow) {
            // low
            target.setLowCount(target.getLowCount() + 1);
        } else if (sysTarget >= sysHigh || diaTarget >= diaHigh) {
            // high
            target.setHighCount(target.getHighCount() + 1);
        } else {
            // normal
            target.setNormalCount(target.getNormalCount() + 1);
        }
        target.setTotalCount(target.getTotalCount() + 1);
    }

    /**
     * A null type sends null to the DAO. Rows go through convertToVO, so only temperature rows
     * become objects, and any other row shows up as a null entry in the returned list.
     */
    public List<MedicalRecordVO> findLatestMedicalRecordByMeasureType(
            PCLinkLibraryEnum.MeasurementType measurementType, boolean isDemo) {
        String measureType = measurementType == null ? null : String
                .valueOf(measurementType.getValue());

        List<MedicalRecord> tempResult = mMedicalRecordDao
                .findLatestMedicalRecordByMeasureType(measureType, isDemo);
        return convertToVO(tempResult);
    }

    /**
     * Unlike its neighbours, returns the raw MedicalRecord rows without conversion, bounded to the
     * current day as read from the device clock.
     */
    public List<MedicalRecord> findTodayMedicalRecordByMeasureType(
            PCLinkLibraryEnum.MeasurementType measurementType, boolean isDemo) {
        String measureType = measurementType == null ? null : String
                .valueOf(measurementType.getValue());
        Calendar calendar = Calendar.getInstance();

        return mMedicalRecordDao.findMedicalRecordByMeasureType(
                measureType,
                DateUtils.getDayBeginToStringObj(calendar.getTime()),
                DateUtils.getDayEndToStringObj(calendar.getTime()), isDemo);
    }

    /**
     * Applies the same conversion as the latest-record lookup, so non-temperature rows become null
     * entries.
     */
    public List<MedicalRecordVO> findMedicalRecordByMeasureType(
            PCLinkLibraryEnum.MeasurementType measurementType, boolean isDemo) {
        String measureType = measurementType == null ? null : String
                .valueOf(measurementType.getValue());

        List<MedicalRecord> tempResult =
                mMedicalRecordDao
                        .findMedicalRecordByMeasureType(measureType, isDemo);
        return convertToVO(tempResult);
    }

    /**
     * The int id is passed to the DAO as a string; a record that is not a temperature record
     * yields null.
     */
    public MedicalRecordVO findMedicalRecordByMedicalRecordId(int medicalRecordId,
                                                              boolean isDemo) {
        return convertToMedicalRecordVO(mMedicalRecordDao.findMedicalRecordByMedicalRecordId(
                String.valueOf(medicalRecordId), isDemo));
    }

    /**
     * Passing null for the type and both dates leaves it to the DAO to decide what the count
     * covers.
     */
    public int findMedicalRecordCount(boolean isDemo) {
        return mMedicalRecordDao.findMedicalRecordCountByMTypeAndStartDateAndEndDate(null,
                null, null, isDemo);
    }

    /**
     * Only the type narrows the count; both dates stay null, as in findMedicalRecordCount.
     */
    public int findMedicalRecordCountByMeasureType(
            PCLinkLibraryEnum.MeasurementType measurementType, boolean isDemo) {
        String measureType = measurementType == null ? null : String
                .valueOf(measurementType.getValue());
        return mMedicalRecordDao.findMedicalRecordCountByMTypeAndStartDateAndEndDate(measureType
                , null, null, isDemo);
    }

    /**
     * Maps 0, 1, 2 and 3 to General, AC, PC and QC; any other code keeps the General default set
     * before the switch.
     */
    private PCLinkLibraryEnum.BloodGlucoseType convertBGSlot(int slotType) {
        PCLinkLibraryEnum.BloodGlucoseType bgType = PCLinkLibraryEnum.BloodGlucoseType.General;
        switch (slotType) {
            case 0:
                bgType = PCLinkLibraryEnum.BloodGlucoseType.General;
                break;
            case 1:
                bgType = PCLinkLibraryEnum.BloodGlucoseType.AC;
                break;
            case 2:
                bgType = PCLinkLibraryEnum.BloodGlucoseType.PC;
                break;
            case 3:
                bgType = PCLinkLibraryEnum.BloodGlucoseType.QC;
                break;
        }
        return bgType;
    }

    /**
     * Returns null for any record whose type is not Ear. For Ear rows it also copies recStatus and
     * dataSysId, which findTemperatureRecords does not.
     */
    private MedicalRecordVO convertToMedicalRecordVO(MedicalRecord modelData) {
        MedicalRecordVO voData = null;
        // only temperature records (measurement type 60) are converted
        if (modelData.getMeasurementType() == PCLinkLibraryEnum.MeasurementType.Ear.getValue()) {
            voData = new TMRecordVO();
            voData.setMedicalRecordId(modelData.getId());
            voData.setMeasureDate(new Date(modelData.getMeasureDateTime()));
            voData.setStartDate(new Date(modelData.getStartDateTime()));
            voData.setRecStatus(modelData.getRecStatus());
            voData.setDataSysId(modelData.getDataSysId());
            ((TMRecordVO) voData).setTemperature(modelData.getValue1());
        }
        return voData;
    }

    /**
     * Keeps one output entry per input row, in the same order, including the nulls from
     * convertToMedicalRecordVO, so the output list is always the same size as the input.
     */
    private List<MedicalRecordVO> convertToVO(List<MedicalRecord> tempResult) {
        List<MedicalRecordVO> result = new ArrayList<>();
        for (MedicalRecord medicalRecord : tempResult) {
            result.add(convertToMedicalRecordVO(medicalRecord));
        }
        return result;
    }
}
