package com.norbero.nfc.signer;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The works kept on the phone: files/records/<id>.json beside its photos, private to the app. */
final class LocalRecords {

    private final File dir;

    LocalRecords(Context context) {
        dir = new File(context.getFilesDir(), "records");
    }

    void save(String id, byte[] json, String photoName, byte[] photo) throws IOException {
        dir.mkdirs();
        // The photo goes first, so a record never names a photo that is not there.
        write(new File(dir, photoName), photo);
        write(new File(dir, id + ".json"), json);
    }

    private static void write(File file, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
