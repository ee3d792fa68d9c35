/*
 * Builds a map from a font file's path to the name FontParser reads from that file. loadFontPaths
 * first copies each asset under f2 into the app's external files directory. It then scans that
 * directory, several system and data font folders, and the public Downloads folder below API 29.
 * Files for which the parser returns null are left out, and an empty result comes back as null
 * rather than an empty map.
 */
package app.util;

import app.achievements.DalvalioApp;

import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class FontRegistry {

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        // Copies in 1024-byte chunks until read returns -1; the caller closes both streams.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    private static void copyAssetFonts() {
        AssetManager assetManager = DalvalioApp.getContext().getAssets();

        String[] files = null;
        try {
            files = assetManager.list("f2");
        } catch (IOException e) {
            Log.e("tag", "Failed to get asset file list.", e);
        }
        if (files != null) {
            for (String filename : files) {
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = assetManager.open("f2/" + filename);
                    File outFile = new File(DalvalioApp.getContext().getExternalFilesDir(null), filename);
                    // An existing file is left as it is, so a changed asset with the same name is
                    // not copied again.
                    if (!outFile.exists()) {
                        out = new FileOutputStream(outFile);

                        copyStream(in, out);
                    }
                } catch (IOException e) {
                    Log.e("tag", "Failed to copy asset file: " + filename, e);
                } finally {
                    // Each stream is closed in its own try, so a failure closing the input does
                    // not skip the output; out stays null when no copy was made.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            // NOOP
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            // NOOP
                        }
                    }
                }
            }
        }
    }

    public static HashMap<String, String> loadFontPaths() {

        copyAssetFonts();
        String appFontsDir = DalvalioApp.getContext().getExternalFilesDir(null).toString();


        ArrayList<String> fontpaths = new ArrayList<>();
        fontpaths.add(appFontsDir);
        fontpaths.add("/system/fonts");
        fontpaths.add("/system/font");
        fontpaths.add("/data/fonts");
        // Below API 29 the public Downloads folder is scanned too, so fonts placed there are
        // found.
        if (android.os.Build.VERSION.SDK_INT<29) {
            fontpaths.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString());
        }

        HashMap<String, String> fontlist = new HashMap<>();
        app.util.FontParser parser = new app.util.FontParser();
        for (String folder : fontpaths) {
            File fdir = new File(folder);
            if (!fdir.exists())
                continue;

            File[] files = fdir.listFiles();
            if (files == null)
                continue;

            for (File f : files) {
                String name = parser.parseFontName(f.getAbsolutePath());
                if (name != null) {
                    // Keyed by path, so two files that report the same font name both stay in the
                    // map.
                    fontlist.put(f.getAbsolutePath(), name);

                }
            }
        }
        return fontlist.isEmpty() ? null : fontlist;
    }
}
