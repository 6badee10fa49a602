/*
 * Gives the app one id per installation. It keeps the id in an INSTALLATION file in the app's
 * files directory and copies it to a file in a dorlero folder on external storage when that
 * storage is mounted. The first getDeviceId reads or creates the internal file, and a new file
 * takes a 36-character id found in the external copy, else a random UUID. The result is cached in
 * a static field shared by all instances.
 */
package com.dorlero.farfaria.core;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

import com.dorlero.farfaria.AppContext;
import com.dorlero.farfaria.helpers.BuildFlags;
import com.dorlero.farfaria.helpers.FileUtils;

/**
 * Keeps a per-installation id, mirrored to external storage when available.
 */
public class DeviceIdentityManager {

    /**
     * Filled by the first getDeviceId and shared by every instance in the process.
     */
    private static String cachedId;
    private final AppContext context;


    public DeviceIdentityManager(AppContext app) {
        this.context = app;
    }

    /**
     * A read error on the external copy, or any length other than 36 (a UUID string's length),
     * falls back to a new random UUID.
     */
    private static void writeInstallationFile(File installation) throws IOException {
        String idToWrite = null;
        if (isStorageMounted()) {
            try {
                File externalInstallFile = getExternalFile();
                if (externalInstallFile != null && externalInstallFile.exists()) {
                    try {
                        String uuid = FileUtils.readFile(externalInstallFile).trim();
                        if (uuid.length() == 36) {
                            idToWrite = uuid;
                        }
                    } catch (Exception e) {}
                }

            } catch (StorageUnavailableException he) {
                // ignored. Fine.
            }
        }
        if (idToWrite == null) {
            idToWrite = UUID.randomUUID().toString();
        }
        // The internal file is written first; the external copy afterwards is best effort.
        try (FileOutputStream out = new FileOutputStream(installation)) {
            out.write(idToWrite.getBytes());
        }

        if (isStorageMounted()) {
            writeToExternal(idToWrite);
        }
    }

    private static String getIdFileName() {
        // Beta builds use a different file name in the same folder, so beta and other builds keep
        // separate external ids.
        return BuildFlags.isBetaBuild ? "eid.dat" : "iid.dat";
    }

    public static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public synchronized String getDeviceId() {
        Log.e("DeviceIdentityManager", "getDeviceId");

        if (cachedId == null) {
            File installation = new File(context.getFilesDir(), "INSTALLATION");
            try {
                if (!installation.exists())
                    writeInstallationFile(installation);
                // The id is the file's bytes decoded with the platform charset, without trimming.
                cachedId = readFile(installation);
                // If we have no external file, create one.
                try {
                    // Restores a missing external copy, checked once per process when the id is
                    // first loaded.
                    if (isStorageMounted() && !getExternalFile().exists()) {
                        writeToExternal(cachedId);
                    }
                } catch (StorageUnavailableException e) {
                    // Ignore; there is no external storage available.
                }
            } catch (Exception e) {
                // Any failure reading or writing the internal file is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
        Log.e("DeviceIdentityManager", "getDeviceId:  SID: " + cachedId);
        return cachedId;
    }

    private static String readFile(File installation) throws IOException {
        RandomAccessFile file = new RandomAccessFile(installation, "r");
        // The file length is cast to int, and the whole file is read in one pass.
        byte[] bytes = new byte[(int) file.length()];
        file.readFully(bytes);
        file.close();
        return new String(bytes);
    }

    private static void writeToExternal(String id) {
        try {
            File externalFile = getExternalFile();
            try (FileOutputStream out = new FileOutputStream(externalFile)) {
                out.write(id.getBytes());
            }
        } catch (StorageUnavailableException e) {
            // Fail silently; external storage may not be writable right now
        } catch (IOException e) {
            // Write failed, although storage was available; ignored as well.
        }
    }

    public static File getExternalFile() throws StorageUnavailableException {
        File externalDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),
                "dorlero");

        // mkdirs returns false when the folder already exists, so isDirectory separates an
        // existing folder from one that could not be made; only the latter throws.
        if (!externalDirectory.mkdirs() && !externalDirectory.isDirectory()) {
            throw new StorageUnavailableException();
        } else {
            return new File(externalDirectory, getIdFileName());
        }
    }

    static class StorageUnavailableException extends Exception { }
}
