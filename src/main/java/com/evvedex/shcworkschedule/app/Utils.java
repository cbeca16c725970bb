package com.evvedex.shcworkschedule.app;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Utils {

    /**
     * Reads the whole stream as UTF-8, line breaks kept.
     */
    public static String convertStreamToString(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = is.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // Closed only when reading succeeds; an IOException leaves the stream open.
        is.close();
        // Decoding only after the whole read keeps a UTF-8 character whole when it spans two
        // reads.
        return out.toString("UTF-8");
    }

    /**
     * The "hash" preference holds the password's UTF-8 bytes in Base64.
     */
    public static String decrypt(String hash) {
        return new String(Base64.decode(hash, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
