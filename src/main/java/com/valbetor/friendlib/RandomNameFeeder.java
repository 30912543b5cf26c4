package com.valbetor.friendlib;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.zip.ZipInputStream;

// This class gets you a random string
// from a particular line number in a zipped text file from assets dir.
public class RandomNameFeeder {
    private Context mContext;
    private NameFeeder mNameFeeder;
    private String mAssetZipFilepath;


    /**
     * Constructor.
     * It will open a file text file, and skip to a random line.
     * @param context The context.
     * @param assetZipFilepath The filepath to the zipped text file in assets dir.
     */
    public RandomNameFeeder(Context context, String assetZipFilepath) {
        // The context and asset path are kept so getNextName can reopen the file from the first
        // line once it runs out.
        mContext = context;
        mAssetZipFilepath = assetZipFilepath;
        mNameFeeder = new NameFeeder(context, assetZipFilepath);

        // Skip to a random line.
        int iMaxLine = RandomNameFeeder.countLinesZip(context, assetZipFilepath);
        Log.d("@@@", "# of lines: " + iMaxLine);
        // A count of 0 (empty entry) or -1 (read error) skips the random start, since nextInt
        // needs a positive bound.
        if (iMaxLine > 0) {
            Random random = new Random();
            // The start line is in the range 0 to iMaxLine-1, so with 10 lines up to 9 lines are
            // skipped.
            int iLineRand = random.nextInt(iMaxLine);
            Log.d("@@@", "iLineRand: " + iLineRand);
            mNameFeeder.skip(iLineRand);
        }
    }


    /**
     * This gets you the next line.
     * @return Returns one line from the text file.
     */
    public String getNextName() {
        String s = mNameFeeder.getNextName();

        if (s == null) {
            // If it's at the end of the zip file...
            Log.d("@@@", "rollover...");
            // Wraps around to the first line of the file, so names keep coming after the end is
            // reached. The used feeder is closed first.
            mNameFeeder.close();
            mNameFeeder = new NameFeeder(mContext, mAssetZipFilepath);
            s = mNameFeeder.getNextName();
        }

        // An empty file still gives nothing after reopening; an empty string is returned so
        // callers never get null.
        if (s == null) {
            s = "";
        }

        return s;
    }


    /**
     * This closes the zip file.
     */
    public void close() {
        mNameFeeder.close();
    }


    /**
     * Count the number of lines in a zip file from assets dir.
     * @param context The context.
     * @param assetZipFilepath The filepath to the zip file in assets dir.
     * @return returns the number of lines in file, returns -1 if an error occurs.
     */
    public static int countLinesZip(Context context, String assetZipFilepath) {
        InputStream inputStream;
        try {
            inputStream = context.getAssets().open(assetZipFilepath);
        } catch (IOException e) {
            return -1;
        }

        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        ZipInputStream zipInputStream = new ZipInputStream(bufferedInputStream);

        try {
            // Only the first entry of the zip is counted; any further entries are ignored.
            zipInputStream.getNextEntry();
        } catch (IOException e) {
            return -1;
        }

        int iLines;
        try {
            iLines = countLines(zipInputStream);
        } catch (IOException e) {
            return -1;
        }

        try {
            inputStream.close();
        } catch (IOException e) {
            return -1;
        }

        return iLines;
    }


    /**
     * Count the number of lines in a text file.
     * This is a convenience method.
     * @param filepath In this program, this refers to a text file.
     * @return returns the number of lines in file.
     * @throws IOException throws this exception if an I/O error occurs.
     */
    public static int countLines(String filepath) throws IOException {
        return RandomNameFeeder.countLines(new BufferedInputStream(new FileInputStream(filepath)));
    }


    /**
     * Count the number of lines in a text file.
     * @param is In this program, this refers to a text file.
     * @return returns the number of lines in file.
     * @throws IOException throws this exception if an I/O error occurs.
     */
    public static int countLines(InputStream is) throws IOException {
        try {
            byte[] c = new byte[1024];
            int count = 0;
            int readChars = 0;
            boolean empty = true;
            while ( (readChars = is.read(c)) != -1) {
                for (int i = 0; i < readChars; ++i) {
                    if (c[i] == '\n') {
                        ++count;
                    }
                }
                empty = false;
            }
            // A file without a newline but with some bytes counts as one line. A trailing line
            // with no newline is not counted when other newlines exist, so "a\nb" gives 1.
            if (count == 0 && !empty) {
                count = 1;
            }
            return count;
        }
        finally {
            // The stream is always closed here, including on error, so the caller must not reuse
            // it.
            is.close();
        }
    }
}
