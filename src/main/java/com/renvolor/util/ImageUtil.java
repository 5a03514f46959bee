/*
 * Handles photo files on external storage. createPhotoPath builds a timestamped JPEG path.
 * compressImage downsamples an image, rescales it so its long side is 800 pixels and writes it as
 * JPEG; compressImageSafely checks the files, runs that step under a lock and turns failures into
 * false. saveBitmap writes an already decoded bitmap at lower JPEG quality.
 */
package com.renvolor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;

/**
 * ImageUtil
 * 图片工具类
 */
public class ImageUtil {

    private static final int BUFFER_SIZE = 4096;
    private static final int MAX_SIDE = 800;
    /**
     * The target image format.
     */
    private static Bitmap.CompressFormat COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;
    /**
     * The target image quality.
     */
    private static int compressQuality = 100;



    public static void log(Object o) {
        if (o != null)
            Log.e("yaopai", o.toString());
        else
            Log.e("yaopai", "null");
    }



    /**
     * 创建保存相片的文件夹以及时间戳文件名，返回文件路径
     *
     * @return
     */
    public static String createPhotoPath(Context context) {
        String imgUrl = null;
        //判断SD卡是否存在
        String sdStatus = Environment.getExternalStorageState();
        // Returns null unless external storage is mounted, so callers must check for null.
        if (!sdStatus.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            return imgUrl;
        }

        //创建存放照片的文件夹
        String sdcard = Environment.getExternalStorageDirectory()+ File.separator + "DCIM" +File.separator+"yaopai";

        File file = new File(sdcard);
        boolean mntFileExist = false;
        // Only one directory level is created, and a failed mkdir is just logged; the path is
        // returned either way.
        if (!file.exists()) {
            mntFileExist = file.mkdir();
            if (mntFileExist) {
                log("创建文件夹成功！");
            } else {
                log("创建文件夹失败！");
            }

        }

        //创建照片名（时间戳）
        long time = System.currentTimeMillis();
        // The name has one-second resolution, so two calls within the same second return the same
        // path.
        SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String now = format.format(time);
        String imgName = "yaopai_" +now+ ".jpg";
        imgUrl = sdcard + File.separator +  imgName;

        return imgUrl;
    }

    /**
     * 压缩图片 保存压缩后的文件
     *
     * @param fromFile 要被压缩文件
     * @param toFile   压缩后保存文件的地址
     * @throws java.io.IOException
     */
    //压缩图片   --- 无水印压缩
    public static void compressImage (File fromFile, File toFile) throws IOException
    {

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inSampleSize = 1;
        // 先只读取图片尺寸
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile (fromFile.getPath (), opt);

        // The estimate uses four bytes per pixel from the bounds-only decode, and the sample size
        // is the square root of that divided by 5,000,000 in integer division. A 4000 x 3000 image
        // gives 48,000,000 bytes, then 9, then 3. Anything under 5,000,000 bytes gives 0, which
        // BitmapFactory treats as 1.
        int bitmapSize = opt.outHeight * opt.outWidth * 4 ;
        log("bitmapSize:" +bitmapSize);
        // 按约5M内存计算采样率
        opt.inSampleSize = (int) Math.sqrt(bitmapSize / (5000*1000));
        log("Image2:opt.inSampleSize:" +opt.inSampleSize);
        opt.inJustDecodeBounds = false;
        Bitmap image = BitmapFactory.decodeFile (fromFile.getPath (), opt);

        // If the file cannot be decoded, image is null and this line throws, which
        // compressImageSafely catches.
        log("bitmap size1   :" +image.getRowBytes() * image.getHeight());

        int thumbWidth;
        // Example: a decoded 750 x 1000 portrait gives 600 x 800, a 1000 x 750 landscape gives 800
        // x 600, and a square takes the second branch and gives 800 x 800.
        int thumbHeight = MAX_SIDE;
        int imageWidth = image.getWidth ();
        int imageHeight = image.getHeight ();

        // 按比例缩放，长边为MAX_SIDE
        if (imageHeight > imageWidth)
        {
            thumbWidth = (imageWidth * MAX_SIDE / imageHeight);
        }
        else
        {
            thumbHeight = (imageHeight * MAX_SIDE / imageWidth);
            thumbWidth = MAX_SIDE;
        }

        // OPTIONS_RECYCLE_INPUT recycles image, so only scaledImage may be used after this call.
        Bitmap scaledImage = ThumbnailUtils.extractThumbnail (image,thumbWidth,thumbHeight,ThumbnailUtils.OPTIONS_RECYCLE_INPUT );
        log("bitmap size2   :" +scaledImage.getRowBytes() * scaledImage.getHeight());

        OutputStream os = null;
        try
        {
            os = new BufferedOutputStream (new FileOutputStream (toFile.getPath ()), BUFFER_SIZE);
            scaledImage.compress (COMPRESS_FORMAT, compressQuality, os);
        }
        finally
        {
            if (os != null)
            {
                os.close ();
            }
        }
    }


    /**
     * 调用的是这个方法 加锁确保不出现同步现象
     *
     * @param fromFile
     * @param toFile
     * @param deleteSrc
     */
    public static synchronized boolean compressImageSafely(File fromFile, File toFile, Boolean deleteSrc) {
        // The static synchronized lock lets only one thread compress at a time. False covers a
        // missing, non-file or unreadable source and any error thrown while compressing.
        boolean isSuccess = false;

        if (!fromFile.exists()) {
            log("!fromFile.exists()");
        } else if (!fromFile.isFile()) {
            log("!fromFile.isFile()");
        } else if (!fromFile.canRead()) {
            log("!fromFile.canRead()");
        } else {
            boolean mntFileExist = toFile.getParentFile().exists();
            if (!mntFileExist) {
                // If this fails, compressImage cannot open the file and false is returned.
                mntFileExist = toFile.getParentFile().mkdirs();
                if (mntFileExist) {
                    log("mnt 文件夹创建成功");
                }
            }

            // 如果已经存在了文件则删除
            if (toFile.exists() && deleteSrc) {
                toFile.delete();
            }

            try {
                compressImage(fromFile, toFile);
                isSuccess = true;
            } catch (OutOfMemoryError error) {// 内存不足
                // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to
                // become false.
                isSuccess = false;
            } catch (Exception e) {//IOException
                isSuccess = false;
            }
        }
        return isSuccess;
    }

    /**
     * 把Bitmap保存为图片
     *
     * @param b
     * @param sdPath
     * @param picPath
     */
    public static void saveBitmap(Bitmap b, String sdPath, String picPath) {
        // picPath is used as given, not joined to sdPath, and only one level of sdPath is created.
        // Failures are printed and swallowed, so callers cannot tell whether the file was written.
        Bitmap mBitmap = b;
        String path = sdPath;
        File dirFile = new File(path);
        if (!dirFile.exists()) {
            dirFile.mkdir();
        }
        File myCaptureFile = new File(picPath);
        FileOutputStream bos = null;
        try {
            myCaptureFile.createNewFile();
            bos = new FileOutputStream(myCaptureFile);
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
            bos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
