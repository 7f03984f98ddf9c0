/*
 * Writes log entries to one text file. init chooses the folder and the file name and opens a
 * stream, print formats each entry and appends it, and destroy closes the stream. On Android Q and
 * later the file is created through MediaStore with a relative path and written through a content
 * output stream. Earlier versions use a plain file opened in append mode. init must succeed before
 * print is called, because both streams stay null until then. getPrinterName returns the file
 * name, which the logger uses as its duplicate-printer key and which raw entries must match as
 * their target.
 */
package com.lorvevel.liblogger.printer;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.lorvevel.liblogger.LogInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

public class FilePrinter implements IPrinter {
    static final String TAG = "FilePrinter";
    /**
     * Only one of mFos (before Q) and outputStream (Q and later) is opened, chosen by the same SDK
     * check in init and logToFile.
     */
    FileOutputStream  mFos;
    File mFile;
    String mFileName;
    String mFolderPath;
    /**
     * True when the file name was generated, and then every entry is printed. False when
     * "file_name" was given, and then only entries whose target equals this file name are printed.
     */
    boolean mIsDefaultLog;
    private OutputStream outputStream;
    private Context mCtx;

    public FilePrinter(Context ctx) {
        mCtx = ctx;
    }

    @Override
    public void destroy() {
        try {
            if(null != mFos)
            mFos.close();
            if(null != outputStream)
                outputStream.close();
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            Log.e("Lorvevel-Exception", sw.toString());
        }
    }

    @Override
    public String getPrinterName() {
        return mFileName;
    }

    @Override
    public boolean init(String FolderPath, HashMap<String, String> Param) {
        // A null FolderPath leaves the default folder to be chosen in init(Param).
        mFolderPath = FolderPath;

        return init(Param);
    }

    @Override
    public boolean init(HashMap<String, String> Param) {
        Date date = Calendar.getInstance().getTime();
        // The pattern gives an underscore-led date-time suffix. With "device_name" "dev", the file
        // becomes "dev_yyyyMMdd_HHmmss.txt" filled in with the current time.
        String dateTime = new SimpleDateFormat("_yyyyMMdd_HHmmss").format(date);
        String filename;
        boolean bRet = false;

        // On Q the path is relative to the storage root, as MediaStore RELATIVE_PATH expects.
        // Before Q it is an absolute path under the public Documents directory. Both defaults end
        // with a separator.
        if (null ==mFolderPath) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mFolderPath = Environment.DIRECTORY_DOCUMENTS + File.separator + "Lorvevel"
                        + File.separator + "Log" + File.separator;
            } else {
                //Set default folder path
                mFolderPath = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOCUMENTS)
                        + File.separator + "Lorvevel" + File.separator + "Log" + File.separator;
            }
        }

        //Find extra folder name
        if(null != Param.get("folder_name")) {
            String folderName = Param.get("folder_name");
            // The name is added with no separator, so the base path needs its trailing separator.
            mFolderPath = mFolderPath + folderName;
        }

        //Find specific file name
        if(null != Param.get("file_name")) {
            // The given name is used as it is, with no time suffix or extension added.
            filename = Param.get("file_name");
            mIsDefaultLog = false;
        }
        else {
            if(null != Param.get("device_name")) {
                String deviceName = (String)Param.get("device_name");
                filename = deviceName + dateTime + ".txt";
            }
            else {
                filename = "LorvevelLog" + dateTime + ".txt";
            }
            mIsDefaultLog = true;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = mCtx.getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, mFolderPath);
                // Each call inserts a new MediaStore row, so every init on Q creates a separate
                // file entry.
                Uri uri = resolver.insert(MediaStore.Files.getContentUri("external"), contentValues);

                OutputStream os = resolver.openOutputStream(uri);

                outputStream = os;
            } else {
                File logFolder = new File(mFolderPath);
                if (!logFolder.exists()) {
                    logFolder.mkdirs();
                }

                mFile = new File(mFolderPath, filename);
                if (!mFile.exists()) {
                    mFile.createNewFile();
                }

                // Append mode (true), so calling init again with an existing name adds to the end
                // of that file.
                mFos = new FileOutputStream(mFile, true);
            }

            // The name is set only once the stream is open. After a failure getPrinterName still
            // returns null, or the name from an earlier init.
            mFileName = filename;
            bRet = true;
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            Log.e("Lorvevel-Exception", sw.toString());
        }

        // Failures are written to the Android log and shown only by returning false. No exception
        // reaches the caller.
        return bRet;
    }

    void logToFile(String Text) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The text is turned into bytes with the platform default charset.
                outputStream.write(Text.getBytes());
            }
            else {
                mFos.write(Text.getBytes());
            }
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            Log.e("Lorvevel-Exception", sw.toString());
        }
    }

    void logToFile(byte[] data) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                outputStream.write(data);
            }
            else {
                mFos.write(data);
            }
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            Log.e("Lorvevel-Exception", sw.toString());
        }
    }

    @Override
    public void print(LogInfo entry) {
        String text;

        // Example: with "file_name" "a.txt", an entry targeted at "b.txt" or a level entry (null
        // target) is dropped. A default-named file takes every entry.
        if(false == mIsDefaultLog && !Objects.equals(entry.getTargetPrinterName(), mFileName)) {
            return;
        }

        switch (entry.getLogType()) {
            case STRUCTED_LOG:
                Date date = entry.getTimeStamp();
                String dateTime = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss.SSS")
                        .format(date);

                // Produces a line like "time = <date>, level = D, tag = Net, connected\n".
                text = "time = " + dateTime;
                text = text + ", level = " + entry.getLogLevelText();

                // An empty tag leaves out the ", tag = " part completely.
                if(entry.getTag().length()>0) {
                    text = text + ", tag = " + entry.getTag();
                }

                text += ", " + entry.getText() + "\n";

                logToFile(text);
                break;
            case TEXT:
                date = entry.getTimeStamp();
                dateTime = new SimpleDateFormat("yyyyMMdd_HH:mm:ss.SSS")
                        .format(date);
                // Produces a line like "<yyyyMMdd_HH:mm:ss.SSS>--Net:connected\n". No level is
                // written for TEXT entries.
                text = dateTime + "--" + entry.getTag() + ":" + entry.getText() + "\n";

                logToFile(text);
                break;
            case BINARY:
                // Raw bytes are written as they are, with no time stamp or line break.
                logToFile(entry.getRaw());
                break;
        }

    }
}
