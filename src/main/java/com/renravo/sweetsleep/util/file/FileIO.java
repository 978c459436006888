package com.renravo.sweetsleep.util.file;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes UTF-8 text files in the app's private storage and reads text from assets.
 * Errors are printed and swallowed: a failed load returns null and a failed save writes nothing.
 */
public class FileIO {

    private Context mContext;

    public FileIO(Context context) {
        this.mContext = context;
    }

    public boolean isExists(String filename) {
        return mContext.getFileStreamPath(filename).exists();
    }

    public String load(String filename) {
        try {
            return read(mContext.openFileInput(filename));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void save(String data, String filename) {
        try {
            OutputStream out = mContext.openFileOutput(filename, Context.MODE_PRIVATE);
            out.write(data.getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String loadFromAssets(String filename) {
        try {
            return read(mContext.getAssets().open(filename));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
