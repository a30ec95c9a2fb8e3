/*
 * Hands app data to an email chooser: a bitmap saved as a PNG, a text body, two CSV exports
 * (measurements and notes), and a log file that addLog keeps prepending to. Every public send
 * method first checks connectivity and, when offline, shows an alert and returns false. Files are
 * written to fixed names in the public Pictures or Documents directory and shared as content URIs
 * through one FileProvider authority. The path of each sent file is stored in shared preferences
 * so the next send can delete the earlier file. The CSV export splits its work: ExportToCSV shows
 * a progress dialog and starts CreateCSVThread, which writes both files and then messages
 * CreateCSVHandler to dismiss the dialog and share them.
 */
package com.cyrobex.tdlink.bm.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.cyrobex.tdlink.bm.R;
import com.cyrobex.tdlink.bm.constant.TDLinkConst;
import com.cyrobex.tdlink.bm.constant.TDLinkEnum;
import com.cyrobex.tdlink.bm.fragment.ProcessDialogFragment;
import com.cyrobex.tdlink.bm.service.AnalysisService;
import com.cyrobex.tdlink.bm.vo.MedicalRecordNoteVO;
import com.cyrobex.tdlink.bm.vo.TMRecordVO;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ShareUtils {

    /**
     * Returns false when offline or when bmp or context is null; otherwise returns true, even if
     * the PNG could not be written, in which case no chooser is opened and the stored path is left
     * as it was.
     */
    public static boolean sendBmpToMail( Context context, Bitmap bmp , String filename ) {

        if (!InternetUtils.isOnLine(context))
        {
            new android.app.AlertDialog.Builder(context)
                    .setTitle(R.string.confirm)
                    .setMessage(R.string.connet_to_internet)
                    .show();
            return false;
        }

        if ( bmp == null || context == null ) {
            return false;
        }
        else{
            // Remove the previously sent chart image
            String oldFile = String.valueOf( SharePreferencesUtils.getValueFromSharedPreferences( context, "SEND_TREND_CHART_FILE", "" ) );
            // A length of 0 means no chart path has been stored yet, so there is nothing to
            // delete.
            if ( oldFile.length() > 0 ){
                File f = new File( oldFile );
                if ( f.exists() ) {
                    f.delete();
                }
            }

            File resultFile = createImageFile( context, bmp , filename );

            if ( resultFile != null ) {
                // The authority string must match a FileProvider declared for this app, or
                // getUriForFile throws instead of returning a URI.
                Uri bmpUri = FileProvider.getUriForFile( context, "com.cyrobex.tdlink.bm.fileprovider", resultFile );
                Intent email = new Intent(Intent.ACTION_SEND);
                email.setType("image/png");
                email.putExtra(Intent.EXTRA_STREAM, bmpUri);
                context.startActivity( Intent.createChooser( email, "Send email..." ) );

                // The path is recorded only after a successful write, so the next call deletes
                // exactly this file before creating a new one.
                SharePreferencesUtils.setValueToSharedPreferences( context, "SEND_TREND_CHART_FILE", resultFile.getAbsolutePath() );
            }

        }

        return true;
    }

    /**
     * Returns false when offline, or when context, subject or body is null, or when body is empty;
     * the body goes out as EXTRA_TEXT under a text/html type.
     */
    public static boolean sendTextToMail( Context context, String subject, String body)
    {
        if (!InternetUtils.isOnLine(context))
        {
            new android.app.AlertDialog.Builder(context)
                    .setTitle(R.string.confirm)
                    .setMessage(R.string.connet_to_internet)
                    .show();
            return false;
        }

        if (context == null || subject == null || body == null || body.length() == 0)
        {
            return false;
        }
        else
        {
            Intent email = new Intent(android.content.Intent.ACTION_SEND);
            email.setType("text/html");
            email.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            email.putExtra(Intent.EXTRA_TEXT,body);
            context.startActivity(Intent.createChooser(email, "Send email..."));
        }
        return true;
    }

    /**
     * Writes bmp as a PNG named filename into the public Pictures directory, replacing any file of
     * that name, and returns null if anything in the write throws, so callers skip sharing; PNG is
     * lossless, so the quality value 100 has no effect.
     */
    public static File createImageFile( Context context, Bitmap bmp , String filename ) {
        // Create an image file name
        File storageDir = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES );

        if (!storageDir.exists())
            storageDir.mkdirs();

        File image = new File( storageDir, filename );
        if (image != null && image.exists())
            image.delete();

        try {
            FileOutputStream out = new FileOutputStream(image);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        }
        catch (Exception e) {
            e.printStackTrace();
            image = null;
        }
        return image;
    }

    // Renders the root view of the given view into a bitmap
    public static Bitmap ConvertViewToBitmap( View v )
    {
        // The drawing cache is switched on only long enough to copy it, then the root is measured
        // with EXACTLY its current size and laid out at the origin, so a 1080x1920 root is redrawn
        // at 1080x1920 onto the copied bitmap.
        View rootView = v.getRootView();
        rootView.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
        rootView.setDrawingCacheEnabled(false);

        Canvas canvas = new Canvas(bitmap);
        rootView.measure(
                View.MeasureSpec.makeMeasureSpec(rootView.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rootView.getHeight(), View.MeasureSpec.EXACTLY));
        rootView.layout(0, 0, rootView.getMeasuredWidth(), rootView.getMeasuredHeight());
        rootView.draw(canvas);
        return bitmap;
    }

    // Handler used to send the created CSV files
    private static class CreateCSVHandler extends Handler {
        /**
         * mCsvFile and mCsvNoteFile stay null unless the worker thread wrote both files, which
         * lets handleMessage tell success from failure.
         */
        private Context mContext;
        private File mCsvFile;
        private File mCsvNoteFile;
        private FragmentManager mManager;

        public CreateCSVHandler( Context context,  FragmentManager manager ) {
            // The no-argument Handler constructor binds to the Looper of the constructing thread,
            // so handleMessage runs on the thread that called ExportToCSV.
            super();
            mContext = context;
            mManager = manager;
        }

        @Override
        public void handleMessage( Message msg ) {
            // Hide the processing dialog, also when a file could not be written
            GuiUtils.dismissDialogFragment(mManager, "FRAGMENT_PROCESS_DIALOG");
            // Both files are required: if either write failed, setCSVFile was never called, so the
            // dialog is dismissed and nothing is shared.
            if ( mCsvFile != null && mCsvNoteFile != null ) {

                ArrayList<Uri> uris = new ArrayList<Uri>();
                Uri csvUri = FileProvider.getUriForFile( mContext, "com.cyrobex.tdlink.bm.fileprovider", mCsvFile );
                uris.add(csvUri);

                Uri csvNoteUri = FileProvider.getUriForFile( mContext, "com.cyrobex.tdlink.bm.fileprovider", mCsvNoteFile );
                uris.add(csvNoteUri);

                Intent email = new Intent( Intent.ACTION_SEND_MULTIPLE );
                email.setType("application/csv");
                email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris );

                mContext.startActivity( Intent.createChooser( email, "Send email..." ));

                // These paths are read back by createCSVFile and createCSVFileForNote, which
                // delete them at the start of the next export.
                SharePreferencesUtils.setValueToSharedPreferences( mContext, "SEND_CSV_FILE", mCsvFile.getAbsolutePath());
                SharePreferencesUtils.setValueToSharedPreferences( mContext, "SEND_CSV_NOTE_FILE", mCsvNoteFile.getAbsolutePath());
            }

        }

        /**
         * Called on the worker thread just before it sends the message, so the handler sees either
         * both files or neither.
         */
        public void setCSVFile( File csvFile , File csvNoteFile ) {
            mCsvFile = csvFile;
            mCsvNoteFile = csvNoteFile;
        }

    }

    // Class used to create the CSV file
    private static class CreateCSVThread extends Thread {
        private Context mContext;
        private FragmentManager mManager;
        private CreateCSVHandler mCreateCSVHandler;

        public CreateCSVThread( Context context,  FragmentManager manager, CreateCSVHandler handler ) {
            mContext = context;
            mManager = manager;
            mCreateCSVHandler = handler;
        }

        @Override
        public void run() {
            // The two files are written one after the other on this thread, keeping the database
            // reads and disk writes off the caller's thread.
            File file = createCSVFile();
            File fileForNote = createCSVFileForNote();
            if (file != null && fileForNote != null) {
                mCreateCSVHandler.setCSVFile(file, fileForNote);
            }
            // The message is sent whether or not the files were written, so the progress dialog is
            // always dismissed; the value -1 is not read by handleMessage.
            mCreateCSVHandler.sendEmptyMessage(-1);
        }

        /**
         * Deletes the previously sent file, writes a UTF-8 file with a byte order mark, one quoted
         * header line and then the prebuilt rows, and returns null if an IOException occurs.
         */
        private File createCSVFile() {
            // Remove the previously sent CSV file
            String oldFile = String.valueOf( SharePreferencesUtils.getValueFromSharedPreferences( mContext, "SEND_CSV_FILE", "" ) );
            if ( oldFile.length() > 0 ){
                File f = new File( oldFile );
                if ( f.exists() ) {
                    f.delete();
                }
            }

            BufferedWriter csvWriter = null;
            File file = null;
            try {
                // First prepare the file name, and delete it if it exists
                File directory = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES );
                if (!directory.exists())
                    directory.mkdirs();

                // The name is fixed, so every export writes the same path and the delete below
                // clears the previous run's output.
                file = new File( directory, "iFora bm_measurement.csv" );
                if (file != null && file.exists())
                    file.delete();

                // Then, prepare the file content
                List<String> header = getCSVHeader( mContext );
                List<String> dataList = getCSVData( mContext );

                // Finally, write the file into the disk
                csvWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF8") );
                //Char 0xFEFF can not be able to display, but it is the ' UTF-8 Byte Order Mark ' , Without the DOM, Microsoft Excel should only be in UTF-8 Display the file in encoding.
                csvWriter.write("\ufeff");
                //Write header
                for( int i = 0; i < header.size(); i++ ) {
                    // A separator follows every title except the last, so the titles A and B are
                    // written as "A","B".
                    csvWriter.write("\"" + header.get(i) + "\"" + ( i != header.size() - 1 ? "," : ""));
                }
                csvWriter.newLine();
                // Write data
                if (dataList.size() > 0) {
                    for (String data : dataList) {
                        csvWriter.write(data);
                        csvWriter.newLine();
                    }
                }
                csvWriter.flush();
                csvWriter.close();
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                file = null;
            }

            return file;
        }

        /**
         * Same steps as createCSVFile but for the notes file, using its own stored path key, fixed
         * file name and three-column header.
         */
        private File createCSVFileForNote() {
            // Remove the previously sent note CSV file
            String oldFile = String.valueOf( SharePreferencesUtils.getValueFromSharedPreferences( mContext, "SEND_CSV_NOTE_FILE", "" ) );
            if ( oldFile.length() > 0 ){
                File f = new File( oldFile );
                if ( f.exists() ) {
                    f.delete();
                }
            }

            BufferedWriter csvWriter = null;
            File file = null;
            try {
                // First prepare the file name, and delete it if it exists
                File directory = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES );
                if (!directory.exists())
                    directory.mkdirs();

                file = new File( directory, "iFORA bm_note.csv" );
                if (file != null && file.exists())
                    file.delete();

                // Then, prepare the file content
                List<String> header = getCSVHeaderForNote( mContext );
                List<String> dataList = getCSVDataForNote( mContext );

                // Finally, write the file into the disk
                csvWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF8") );
                //Char 0xFEFF can not be able to display, but it is the ' UTF-8 Byte Order Mark ' , Without the DOM, Microsoft Excel should only be in UTF-8 Display the file in encoding.
                csvWriter.write("\ufeff");
                //Write header
                for( int i = 0; i < header.size(); i++ ) {
                    csvWriter.write("\"" + header.get(i) + "\"" + ( i != header.size() - 1 ? "," : ""));
                }
                csvWriter.newLine();
                // Write data
                if (dataList.size() > 0) {
                    for (String data : dataList) {
                        csvWriter.write(data);
                        csvWriter.newLine();
                    }
                }
                csvWriter.flush();
                csvWriter.close();
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                file = null;
            }

            return file;
        }

        /**
         * Two column titles, matching the two quoted fields in each row built by getCSVData.
         */
        private static List<String> getCSVHeader( Context context ) {
            List<String> header = new ArrayList<String>();
            header.add(context.getResources().getString( R.string.record_list_title_date_time ) );
            header.add(context.getResources().getString( R.string.record_list_title_tm ) );
            return header;
        }

        private static List<String> getCSVHeaderForNote( Context context ) {
            List<String> header = new ArrayList<String>();
            header.add(context.getResources().getString( R.string.record_list_title_date_time ) );
            header.add(context.getResources().getString( R.string.note_type ) );
            header.add(context.getResources().getString( R.string.note ) );
            return header;
        }

        // Just for CSV
        private static boolean isMeterLo(TMRecordVO tmRecord, TMRecordVO nextTMRecord) {
            float temperature = (float) tmRecord.getTemperature();
            if (temperature == TDLinkConst.TM_METER_LOW) {
                if (nextTMRecord != null) {
                    float nextTemperature = (float) nextTMRecord.getTemperature();
                    if (nextTemperature != TDLinkConst.TM_METER_LOW && !(nextTemperature < 30))
                        return false;
                }
                return true;
            }

            if (temperature < TDLinkConst.TM_CHART_LOW)
                return true;

            return false;
        }

        // Just for CSV
        private static boolean isMeterHi(TMRecordVO tmRecord, TMRecordVO nextTMRecord) {
            float temperature = (float) tmRecord.getTemperature();
            if (!isMeterLo(tmRecord, nextTMRecord) && temperature == TDLinkConst.TM_METER_HIGH)
                return true;
            else if (temperature > TDLinkConst.TM_CHART_HIGH)
                return true;

            return false;
        }

        /**
         * Reads the demo-mode flag, opens the database and fetches all temperature records with no
         * date bounds, then builds one row per record.
         */
        private static List<String> getCSVData(Context context) {
            List<String> data = new ArrayList<String>();

            // Find all the temperature data
            boolean isDemoMode = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "DEMO_MODE", false).toString());

            DbHelper dbHelper = DbHelper.getDbHelper(context);
            AnalysisService analysisService = AnalysisService.newInstance(dbHelper.openDb(), isDemoMode);

            List<TMRecordVO> tmRecordList = analysisService.findTemperatureRecords( null, null, isDemoMode );
            TDLinkEnum.TemperatureUnit tmUnit = MedicalRecordUtils.getTMUnitSetting(context);

            if (tmRecordList != null) {
                // Walks the list from the last index to the first, so rows come out in reverse
                // list order; for a list of three, index 2 has no next record and index 1 uses
                // index 2 as its next record.
                for (int i = tmRecordList.size() - 1; i >= 0; i--) {

                    TMRecordVO tmRecord = tmRecordList.get(i);

                    TMRecordVO nextTMRecord = null;
                    if (tmRecordList.size() > (i + 1))
                        nextTMRecord = tmRecordList.get(i + 1);

                    // The value is first formatted in the user's unit setting, then replaced by
                    // the LO or HI string when the meter checks match.
                    String formattedTM = MedicalRecordUtils.getTemperatureValue( context, (float) tmRecord.getTemperature(), tmUnit, true );
                    if ( isMeterLo( tmRecord, nextTMRecord ) ) {
                        formattedTM = context.getResources().getString( R.string.record_lo );
                    }
                    else if ( isMeterHi( tmRecord, nextTMRecord ) ) {
                        formattedTM = context.getResources().getString( R.string.record_hi );
                    }

                    // Each row holds two quoted fields, the locale-formatted measure date and the
                    // value, matching the two header titles.
                    String row = "\"" + DateUtils.getDateString( context, context.getResources().getConfiguration().locale, tmRecord.getMeasureDate(), true, true) + "\"," + "\"" + formattedTM + "\"";
                    data.add(row);

                }
            }

            return data;
        }

        /**
         * Fetches the notes in a window ending one day after DateUtils.getCurrentDateToDateObj and
         * starting 180 days before that end, and turns each into a three-field row.
         */
        private static List<String> getCSVDataForNote(Context context) {
            List<String> data = new ArrayList<String>();

            // Find the notes of the last 180 days
            boolean isDemoMode = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "DEMO_MODE", false).toString());

            DbHelper dbHelper = DbHelper.getDbHelper(context);
            AnalysisService analysisService = AnalysisService.newInstance(dbHelper.openDb(), isDemoMode);

            Calendar calendarStart = Calendar.getInstance();
            Calendar calendarEnd = Calendar.getInstance();
            calendarEnd.setTime(DateUtils.getCurrentDateToDateObj());
            // If the current date is day N, the end becomes N+1 and the start N+1-180, so the
            // window covers N-179 through N+1.
            calendarEnd.add(Calendar.DAY_OF_MONTH, 1 );
            calendarStart.setTime( calendarEnd.getTime() );
            calendarStart.add(Calendar.DAY_OF_MONTH, -180 );

            List<MedicalRecordNoteVO> noteRecordList = analysisService.findNotes( calendarStart.getTime(), calendarEnd.getTime(), isDemoMode );

            if (noteRecordList != null) {

                // Note types are looked up by the number stored before the separator in each
                // note's content.
                String[] note_types = context.getResources().getStringArray(R.array.note_type);

                for( MedicalRecordNoteVO note : noteRecordList ) {

                    Calendar noteTime = Calendar.getInstance();
                    noteTime.setTimeInMillis( note.getMeasureDateTime() );

                    String content = "";
                    // Content is stored as "<type index>;;;<text>"
                    String[] contentParts = note.getContent().split(";;;");

                    String type = "";
                    int typeIndex = 0;
                    // For example "2;;;fever" gives type note_types[2] and content fever; text
                    // after a second separator is dropped; a non-numeric prefix falls back to
                    // index 0 with empty content; content made only of separators splits into an
                    // empty array and leaves type and content empty.
                    if ( contentParts.length > 0 ) {
                        try {
                            typeIndex = Integer.parseInt(contentParts[0]);
                            type = note_types[typeIndex];
                            content = contentParts.length > 1 ? contentParts[1] : "";
                        }catch (NumberFormatException e){
                            typeIndex = 0;
                            type = note_types[typeIndex];
                            content = "";
                        }
                    }

                    // The row's date comes from the note's own timestamp in milliseconds,
                    // formatted with the current locale.
                    String row = "\"" + DateUtils.getDateString(context, context.getResources().getConfiguration().locale, noteTime.getTime(), true, true) + "\"," + "\"" + type + "\",\"" + content + "\"";
                    data.add(row);

                }
            }

            return data;
        }

    }

    /**
     * Returns false when offline or when context is null; otherwise returns true as soon as the
     * worker thread starts, before either file exists, and the result is delivered later through
     * the handler.
     */
    public static boolean ExportToCSV(Context context, FragmentManager manager)
    {
        if (!InternetUtils.isOnLine(context))
        {
            new android.app.AlertDialog.Builder(context)
                    .setTitle(R.string.confirm)
                    .setMessage(R.string.connet_to_internet)
                    .show();
            return false;
        }

        if ( context != null ) {
            // The tag must match the one CreateCSVHandler dismisses, or the progress dialog would
            // stay on screen.
            ProcessDialogFragment.newInstance().show( manager, "FRAGMENT_PROCESS_DIALOG" );
            CreateCSVHandler handler = new CreateCSVHandler( context, manager );
            CreateCSVThread thread = new CreateCSVThread( context, manager, handler );
            thread.start();
        }
        else{
            return false;
        }
        return true;
    }

    /**
     * Shares the existing log file from the public Documents directory; returns false when
     * offline, when context is null, or when addLog has never created the file.
     */
    public static boolean ExportLog( Context context, FragmentManager manager ) {

        if (!InternetUtils.isOnLine(context))
        {
            new android.app.AlertDialog.Builder(context)
                    .setTitle(R.string.confirm)
                    .setMessage(R.string.connet_to_internet)
                    .show();
            return false;
        }

        if ( context != null ) {
            File directory = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOCUMENTS );
            if ( !directory.exists() ) {
                directory.mkdirs();
            }

            File file = new File( directory, "iFORA_log.txt" );
            if ( !file.exists() ) {
                return false;
            }

            ArrayList<Uri> uris = new ArrayList<Uri>();
            Uri logUri = FileProvider.getUriForFile( context, "com.cyrobex.tdlink.bm.fileprovider", file );
            uris.add(logUri);

            Intent email = new Intent( Intent.ACTION_SEND_MULTIPLE );
            email.setType("text/plain");
            // The read grant lets the app chosen in the chooser open the content URI of the log
            // file.
            email.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION);
            email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris );
            context.startActivity( Intent.createChooser( email, "Send email..." ) );

            // Only the log path is recorded here; the file is not deleted before sharing.
            SharePreferencesUtils.setValueToSharedPreferences( context, "SEND_LOG_FILE", file.getAbsolutePath() );
        }
        else{
            return false;
        }
        return true;
    }

    /**
     * Puts the newest entry first: it reads every existing line, then rewrites the file as a byte
     * order mark, a timestamped line for info, and at most 512 older lines; IOExceptions are only
     * printed.
     */
    public static void addLog( Context context, String info ){
        File directory = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOCUMENTS );
        if ( !directory.exists() ) {
            directory.mkdirs();
        }

        File file = new File( directory, "iFORA_log.txt" );

        try {

            List<String> logs = new ArrayList<>();
            // Nothing is read on the first call, so the new file holds just the new entry.
            if (file != null && file.exists())
            {
                BufferedReader logReader = new BufferedReader( new InputStreamReader( new FileInputStream(file),"UTF8") );
                String line;
                while((line = logReader.readLine()) != null)
                {
                    logs.add(line);
                }
                logReader.close();
            }

            // The file must be read fully before this point, because opening it with append set to
            // false truncates it.
            BufferedWriter logWriter = new BufferedWriter( new OutputStreamWriter(new FileOutputStream(file, false), "UTF8") );
            //Char 0xFEFF can not be able to display, but it is the ' UTF-8 Byte Order Mark ' , Without the DOM, Microsoft Excel should only be in UTF-8 Display the file in encoding.
            logWriter.write("\ufeff");

            // Keeps the 512 newest old lines, so a log of 600 lines becomes the new entry plus 512
            // older ones.
            if (logs.size() > 512) {
                logs.subList(512, logs.size()).clear();
            }

            Calendar calendar = Calendar.getInstance();
            // The timestamp uses the default locale and time zone, and the entry is written as
            // timestamp, colon, info.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            logWriter.write(String.format("%s:%s", formatter.format(calendar.getTime()), info));
            logWriter.newLine();

            for( String l : logs ) {
                logWriter.write(l);
                logWriter.newLine();
            }
            logWriter.flush();
            logWriter.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

}
