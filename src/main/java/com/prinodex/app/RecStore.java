package com.prinodex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

// The astrologer's recordings that are not yet on the server: files in the app's private folder
// "recs". Each poll sends them, one POST /a/rec?name=FILE each, and drops a file once the server
// answers 200.
final class RecStore {
    static void sync(Context ctx) {
        try {
            File[] files = new File(ctx.getFilesDir(), "recs").listFiles();
            if (files == null) return;
            SharedPreferences p = ctx.getSharedPreferences("bv", Context.MODE_PRIVATE);
            for (File f : files) {
                // Each file is tried on its own, so one failure keeps only that file for the next poll.
                HttpURLConnection c = null;
                try {
                    URL url = new URL(p.getString("base", "") + "/a/rec?name=" + URLEncoder.encode(f.getName(), "UTF-8"));
                    c = (HttpURLConnection) url.openConnection();
                    c.setConnectTimeout(10000); c.setReadTimeout(30000);
                    c.setRequestMethod("POST"); c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/octet-stream");
                    c.setRequestProperty("X-Atok", p.getString("tok", ""));
                    OutputStream os = c.getOutputStream(); os.write(Files.readAllBytes(f.toPath())); os.close();
                    if (c.getResponseCode() == 200) f.delete();
                } catch (Exception ignored) {} finally { if (c != null) c.disconnect(); }
            }
        } catch (Throwable ignored) {}
    }
}
