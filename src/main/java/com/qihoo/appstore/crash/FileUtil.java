package com.qihoo.appstore.crash;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for the crash log: whole-file write, read and delete.
 */
public class FileUtil
{
    /**
     * Writes the bytes to the file, creating its folder; append adds them at the end instead of
     * replacing the contents. Returns false when the write fails.
     */
    public static boolean write(File file, byte[] data, boolean append)
    {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists())
        {
            dir.mkdirs();
        }
        OutputStream out = null;
        try
        {
            out = new FileOutputStream(file, append);
            out.write(data);
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
        finally
        {
            close(out);
        }
    }

    /**
     * The file's contents as UTF-8 text, or null when it cannot be read.
     */
    public static String read(File file)
    {
        InputStream in = null;
        try
        {
            in = new FileInputStream(file);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) > 0)
            {
                buffer.write(chunk, 0, n);
            }
            return buffer.toString("UTF-8");
        }
        catch (IOException e)
        {
            return null;
        }
        finally
        {
            close(in);
        }
    }

    public static boolean delete(String path)
    {
        File file = new File(path);
        return file.exists() && file.delete();
    }

    private static void close(java.io.Closeable closeable)
    {
        if (closeable != null)
        {
            try
            {
                closeable.close();
            }
            catch (IOException ignored)
            {
            }
        }
    }
}
