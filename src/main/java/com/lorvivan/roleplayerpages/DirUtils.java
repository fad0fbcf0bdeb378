/*
 * Static file helpers that copy streams into a fixed external folder or the app cache, delete file
 * trees, read URIs and assets, and share files. Copies pass through copyFileToFile,
 * copyStreamToFile and copyStream, which all report the same byte result codes. At each level
 * prepareTargetFile applies the replace policy to choose or refuse the destination. The cache
 * helpers rely on saveToCache, which returns the written File or null. Sharing turns a File into a
 * FileProvider Uri and opens a send chooser, or shows a snackbar when there is no Uri.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;

public abstract class DirUtils {
    /**
     * Folder named "The20" directly under the external storage root; createStorageDir and
     * copyToStorage both use it.
     */
    final static String storageDirPath = Environment.getExternalStorageDirectory() + File.separator + "The20";
    // COPY

    // File helpers
    // result: 0 skipped, 1 copied, 2 error
    public static byte copyStream(InputStream iStr, OutputStream targetStream, String storageDir, String fileName, byte replacePolicy) {
        byte result = 0;
        // Here the File only decides whether the copy goes ahead; the bytes are written to the
        // targetStream the caller passed, not to this File.
        File targetFile = prepareTargetFile(storageDir, fileName, replacePolicy);
        if (targetFile != null) {
            result = 1;
            try {
                byte[] buffer = new byte[1024];
                int length;
                // The loop stops once read returns zero or -1, and each chunk of up to 1024 bytes
                // is written straight through.
                while ((length = iStr.read(buffer)) > 0) {
                    targetStream.write(buffer, 0, length);
                }
                targetStream.flush();
                // Both streams are closed on success; on any exception the catch closes them
                // quietly and the result becomes 2.
                targetStream.close();
                iStr.close();
            } catch (Exception e) {
                result = 2;
                AppUtils.logDebug("MioFileHelper.copyFile(InputStream,OutputStream) ERRORE: " + e.getMessage());
                closeQuietly(targetStream);
                closeQuietly(iStr);
            }
        }
        return result;
    }

    /**
     * Applies the caller's replace policy once, opens the chosen file and hands the stream to
     * copyStream.
     */
    public static byte copyStreamToFile(InputStream iStr, String storageDir, String fileName, byte replacePolicy) {
        byte result = 0;
        File targetFile = prepareTargetFile(storageDir, fileName, replacePolicy);
        if (targetFile != null) {
            try {
                OutputStream oStr = new FileOutputStream(targetFile);
                // Policy 2 is passed because the FileOutputStream above has already created the
                // file; with policy 0 the inner check would find it and skip the copy.
                result = copyStream(iStr, oStr, storageDir, fileName, (byte) 2);
                closeQuietly(oStr);
            } catch (Exception e) {
                result = 2;
                AppUtils.logDebug("MioFileHelper.copyFile(InputStream,String) ERRORE: " + e.getMessage());
            }
        }
        return result;
    }

    /**
     * targetFilepath is the source file being read, while storageDir and fileName name the
     * destination; opening a missing source throws and gives 2.
     */
    public static byte copyFileToFile(String targetFilepath, String storageDir, String fileName, byte replacePolicy) {
        byte result = 0;
        try {
            File targetFile = new File(targetFilepath);
            InputStream iStr = new FileInputStream(targetFile);
            result = copyStreamToFile(iStr, storageDir, fileName, replacePolicy);
            closeQuietly(iStr);
        } catch (Exception e) {
            result = 2;
            AppUtils.logDebug("MioFileHelper.copyFile(String,String) ERRORE: " + e.getMessage());
        }
        return result;
    }

    public static byte copyToStorage(Context context, String targetFilepath, byte replacePolicy) {
        byte result = 0;
        // The copy keeps the source file's own name inside storageDirPath.
        String filename = new File(targetFilepath).getName();
        // The boolean result is not used; if the folder is still missing, opening the output
        // throws later and the copy reports 2.
        createStorageDir(context);
        result = copyFileToFile(targetFilepath, storageDirPath, filename, replacePolicy);
        return result;
    }

    // replacePolicy: 0 skips an existing file, 1 picks a unique name, anything else overwrites
    public static File prepareTargetFile(String storageDir, String filename, byte replacePolicy) {
        File targetFile = null;
        // With a null filename, storageDir is treated as the whole destination path, which is how
        // saveToCache passes a full cache file path.
        if (filename == null) {
            targetFile = new File(storageDir);
        } else {
            targetFile = new File(storageDir, filename);
        }
        if (targetFile.exists()) {
            if (replacePolicy == 0) {
                return null;
            } else if (replacePolicy == 1) {
                // Counting starts at 2, so an existing "notes.txt" becomes "notes2.txt", then
                // "notes3.txt" if that one exists as well.
                targetFile = uniqueFile(targetFile, 2);
            }
        }
        return targetFile;
    }

    // SPECIFIC
    public static boolean createStorageDir(Context context) {
        return createDirIfNeeded(context, new File(storageDirPath));
    }

    public static boolean createCacheDir(Context context) {
        return createDirIfNeeded(context, context.getCacheDir());
    }

    public static boolean createDirIfNeeded(Context context, File targetDirectory) {
        boolean result = false;
        try {
            // mkdirs returns false both on failure and when the folder already exists, so
            // isDirectory tells the two apart; a plain file with that name counts as failure.
            if (!targetDirectory.mkdirs() && !targetDirectory.isDirectory()) { // se esiste ok
                // errore nel creare
                AppUtils.logDebug("MioFileHelper.creaCartellaSeNecessaria() ERRORE con isDirectory " +
                        targetDirectory.isDirectory() + " nella creazione di " + targetDirectory.getPath());
                // Failure is shown to the user as a toast as well as logged, and the method
                // returns false.
                AppUtils.showToast(context, context.getString(R.string.settings_error_creatingfolders));
            } else {
                result = true;
            }
        } catch (Exception e) {
            AppUtils.logDebug("MioFileHelper.creaCartellaSeNecessaria ERRORE: " + e.toString());
        }
        return result;
    }

    public static File saveToCache(Context context, InputStream iStr, String name) {
        File destinationFile = null;
        // A null name falls back to "delete_me.rpp", so later nameless saves overwrite the same
        // cache file.
        String fname = name == null ? "delete_me.rpp" : name;
        createCacheDir(context);
        destinationFile = new File(context.getCacheDir(), fname);
        // The absolute cache path goes in as storageDir with a null filename, and policy 2
        // overwrites any earlier file of that name.
        byte result = copyStreamToFile(iStr, destinationFile.getAbsolutePath(), null, (byte) 2);
        // With policy 2 the code can only be 1 or 2, so null here means the copy itself failed.
        if (result != 1) {
            destinationFile = null;
        }
        return destinationFile;
    }

    public static File copyFileToCache(Context context, String targetFilepath, String name) {
        File destinationFile = null;
        try {
            File targetFile = new File(targetFilepath);
            // The input stream is closed by copyStream once the copy has run.
            InputStream iStr = new FileInputStream(targetFile);
            destinationFile = saveToCache(context, iStr, name);
        } catch (Exception ex) {
            AppUtils.logDebug(ex.getMessage());
        }
        return destinationFile;
    }

    public static File downloadToCache(Context context, String targetURL, String name) {
        File destinationFile = null;
        try {
            // Any exception, including a bad address or a failed connection, is logged and leaves
            // the result null.
            URL url = new URL(ServerAddress.of(targetURL));
            InputStream iStr = url.openStream();
            destinationFile = saveToCache(context, iStr, name);
        } catch (Exception ex) {
            AppUtils.logDebug(ex.getMessage());
        }
        return destinationFile;
    }

    // DELETE
    public static boolean deleteRecursive(File fileOrDirectory) {
        // A null or nonexistent path returns false, because it is neither a file nor a directory.
        if (fileOrDirectory == null) {
            return false;
        } else if (fileOrDirectory.isFile()) {
            return fileOrDirectory.delete();
        } else if (fileOrDirectory.isDirectory()) {
            String[] files = fileOrDirectory.list();
            for (int i = 0; i < files.length;i++) {
                File child = new File(fileOrDirectory, files[i]);
                // The walk stops at the first child that cannot be deleted and leaves the
                // remaining entries in place.
                if (!deleteRecursive(child)) {
                    return false;
                }
            }
            // A directory is deleted only after all of its children are gone, since File.delete
            // cannot remove a non-empty directory.
            return fileOrDirectory.delete();
        }
        return false;
    }

    public static boolean clearCache(Context context) {
        boolean result = false;
        try {
            // This removes the cache directory itself, not only its contents; createCacheDir
            // recreates it before saveToCache writes again.
            result = deleteRecursive(context.getCacheDir());
        } catch (Exception ex) {
            AppUtils.logDebug(ex.getMessage());
        }
        return result;
    }

    // MISC
    public static byte[] readUriBytes(Activity activity, Uri uri) throws IOException {
        // Reads the whole content into memory; IOException from opening or reading propagates to
        // the caller, and the finally block still closes the stream.
        InputStream iStr = activity.getContentResolver().openInputStream(uri);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int buf_size = 1024;
        byte[] buffer_byte = new byte[buf_size];
        int len;
        try {
            while ((len = iStr.read(buffer_byte)) != -1) {
                buffer.write(buffer_byte, 0, len);
            }
        } finally {
            closeQuietly(iStr);
        }
        byte[] streamBytes = buffer.toByteArray();
        return streamBytes;
    }

    public static Uri getUriForFile(Context context, File file) {
        Uri uri = null;
        if (file != null && file.exists()) {
            // The authority is the package name plus ".provider", which must match the
            // FileProvider declared for the app or getUriForFile throws.
            file.setWritable(true);
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        }
        return uri;
    }

    /**
     * Given "map.png" in a folder that already has "map.png" and "map2.png", count 2 yields
     * "map3.png"; a name with no dot just gets the number appended.
     */
    public static File uniqueFile(File targetFile, int count) {
        String fname, fname2, path, ext;
        // The folder part is the parent of the absolute path.
        fname = targetFile.getAbsoluteFile().getParent();
        fname2 = targetFile.getName();
        path = fname;
        // The extension is the text after the last dot, and replace then removes it from the name.
        String[] s = fname2.split("\\.");
        ext = s.length > 1 ? "." + s[s.length - 1] : "";
        fname2 = fname2.replace(ext, "");
        // If targetFile does not exist yet it is returned unchanged and count is not used.
        while (targetFile.exists()) {
            fname = fname2 + count + ext;
            targetFile = new File(path, fname);
            count++;
        }
        return targetFile;
    }

    /**
     * Only IOException from close is swallowed; a null Closeable is a no-op.
     */
    private static void closeQuietly(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException ignored) {
        }
    }

    public static String readAssetText(Context context, String fname) {
        String result = null;
        try {
            InputStream iStr = context.getAssets().open(fname);
            // The buffer is sized by available() and filled with a single read, then decoded as
            // UTF-8; any IOException leaves the result null.
            int size = iStr.available();
            byte[] buffer = new byte[size];
            iStr.read(buffer);
            iStr.close();
            result = new String(buffer, "UTF-8");
        } catch (IOException x) {
            x.printStackTrace();
        }
        return result;
    }

    public static String timestampName(boolean sub1sec) {
        // Current time in milliseconds, formatted into a file name by AppUtils.formatFileName.
        long timestamp = new Date().getTime();
        return AppUtils.formatFileName(timestamp, sub1sec, true);
    }

    // SHARES
    public static void shareUri(Activity activity, Uri uri, boolean isRppFile) {
        if (uri != null) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // The MIME type is always "file/rpp"; isRppFile only changes the chooser title.
            intent.setType("file/rpp");
            activity.startActivity(Intent.createChooser(intent,
                    activity.getString(isRppFile ? R.string.share_save_package_with : R.string.share_with)));
        } else {
            // A null Uri, which getUriForFile returns for a null or missing file, shows an error
            // snackbar instead of the chooser.
            AppUtils.showSnackbarShort(activity, activity.getString(R.string.error_send_nofile), true);
        }
    }

    public static void shareFile(Activity activity, File file, boolean isRppFile) {
        shareUri(activity, getUriForFile(activity, file), isRppFile);
    }


    /**
     * Fragment version of shareUri; it starts the chooser and reads strings through the fragment
     * rather than an Activity.
     */
    public static void shareUri(Fragment fragment, Uri uri, boolean isRppFile) {
        if (uri != null) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("file/rpp");
            fragment.startActivity(Intent.createChooser(intent,
                    fragment.getString(isRppFile ? R.string.share_save_package_with : R.string.share_with)));
        } else {
            AppUtils.showSnackbarShort(fragment.getActivity(), fragment.getString(R.string.error_send_nofile), true);
        }
    }

    public static void shareFile(Fragment fragment, File file, boolean isRppFile) {
        // The Uri is built with the fragment's context.
        shareUri(fragment, getUriForFile(fragment.getContext(), file), isRppFile);
    }
}
