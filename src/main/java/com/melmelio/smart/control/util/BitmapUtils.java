/*
 * Keeps user-chosen images as JPEG copies in the app's private files folder and removes copies no
 * longer referenced. compress copies a content Uri into a file named by the current time,
 * downsamples it, corrects its orientation, rewrites it as JPEG and returns its file Uri. cleanUp
 * gathers the image strings stored for devices, groups and rooms, then deletes each ".jpg" file in
 * that folder whose file Uri matches none of them.
 */
package com.melmelio.smart.control.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import com.melmelio.core.db.DatabaseHelper;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class BitmapUtils {

    private static final String JPEG_EXTENSION = ".jpg";

    /**
     * Stored values are compared as exact strings with Uri.fromFile(file).toString(), the form
     * compress returns, so a reference kept in any other form will not protect its file from
     * deletion.
     */
    public static void cleanUp(Context context) {
        // List of image URIs currently in use in the database
        ArrayList<String> fileUris = new ArrayList<String>();

        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context.getApplicationContext());

        Cursor cursor = databaseHelper.query("devices", new String[] { "image" },
                "image IS NOT NULL", null, null);
        while (cursor.moveToNext()) {
            fileUris.add(cursor.getString(cursor.getColumnIndex("image")));
        }
        cursor.close();

        cursor = databaseHelper.query("groups", new String[] { "image" },
                "image IS NOT NULL", null, null);
        while (cursor.moveToNext()) {
            fileUris.add(cursor.getString(cursor.getColumnIndex("image")));
        }
        cursor.close();

        cursor = databaseHelper.query("rooms", new String[] { "image" },
                "image IS NOT NULL", null, null);
        while (cursor.moveToNext()) {
            fileUris.add(cursor.getString(cursor.getColumnIndex("image")));
        }
        cursor.close();

        // The helper is closed before any file is touched; the list of referenced Uris is all the
        // deletion step needs.
        databaseHelper.close();

        // Delete unused files : photos with no associated device/group/room.
        File folder = context.getFilesDir();
        File[] files = folder.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                return filename.endsWith(JPEG_EXTENSION);
            }
        });
        // listFiles returns null when the folder cannot be read, in which case nothing is deleted.
        if (files !=null) {
            for (File file : files) {
                if (!fileUris.contains(Uri.fromFile(file).toString())) {
                    file.delete();
                }
            }
        }
    }

    public static Uri compress(Context context, Uri fileUri) {
        // A millisecond timestamp with ".jpg" makes the copy a candidate for cleanUp once nothing
        // references it.
        String fileName = System.currentTimeMillis() + JPEG_EXTENSION;
        File tmpFile = copy(context, fileUri, fileName);

        if (tmpFile != null) {
            Bitmap result = null;
            BitmapFactory.Options options;

            String path = tmpFile.getAbsolutePath();

            options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Only reads the source dimensions into options.outWidth and outHeight; no pixels are
            // decoded, so result is discarded.
            options.inJustDecodeBounds = true;
            result = BitmapFactory.decodeFile(path, options);

            // inSampleSize must still be 1 here; getInSampleSize starts from it and would divide
            // by zero if it were 0.
            options.inSampleSize = getInSampleSize(options, 720, 720);
            options.inJustDecodeBounds = false;
            result = BitmapFactory.decodeFile(path, options);

            if (result != null) {
                ExifInterface exif;
                try {
                    // Orientation is read from the copy before it is overwritten below, and is
                    // applied to the pixels because the new JPEG is written from the bitmap alone.
                    exif = new ExifInterface(path);
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                    Matrix bitmapMatrix = new Matrix();
                    if (orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL) {
                        bitmapMatrix.setScale(-1, 1);
                    } else if (orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL) {
                        // Rotating 180 and then mirroring horizontally gives the vertical flip.
                        bitmapMatrix.setRotate(180);
                        bitmapMatrix.postScale(-1, 1);
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                        bitmapMatrix.setRotate(180);
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                        bitmapMatrix.setRotate(270);
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                        bitmapMatrix.setRotate(90);
                    }
                    // A new bitmap is built only when a transform was set; undefined or normal
                    // orientation keeps the decoded one.
                    if (!bitmapMatrix.isIdentity()) {
                        result = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), bitmapMatrix, true);
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                try {
                    // The downsampled image overwrites the temporary copy, so the returned Uri
                    // points to the same file that was copied.
                    OutputStream outFile = new FileOutputStream(tmpFile);
                    result.compress(Bitmap.CompressFormat.JPEG, 90, outFile);
                    outFile.close();
                    return Uri.fromFile(tmpFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached when copying, decoding or writing fails.
        return null;
    }

    /**
     * Streams the content behind fileUri into a private file in 1 KB chunks and returns that file,
     * or null when the resolver gives no stream or an IOException occurs.
     */
    private static File copy(Context context, Uri fileUri, String fileName) {
        InputStream input = null;
        OutputStream output = null;
        try {
            input = context.getContentResolver().openInputStream(fileUri);
            if (input != null) {
                output = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                byte[] buffer = new byte[1024];
                int read;

                while ((read = input.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                }
                input.close();
                output.close();
                return context.getFileStreamPath(fileName);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(input);
            closeQuietly(output);
        }
        return null;
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Doubles the factor until the larger source side divided by it is at most twice the larger
     * target side. For 4000x3000 and 720x720 the limit is 1440: 4000 stays above it at 1 and 2 and
     * drops to 1000 at 4, giving 4. A failed bounds decode leaves a negative size, which returns
     * 1.
     */
    private static int getInSampleSize(BitmapFactory.Options options, int width, int height) {
        int inSampleSize = options.inSampleSize;
        int srcMax = Math.max(options.outWidth, options.outHeight);
        int dstMax = Math.max(width, height);
        while (srcMax / inSampleSize > dstMax * 2) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

}
