// Stand-in for Chaquopy's com.chaquo.python.android.AndroidPlatform. Like Chaquopy, it copies the
// Python code packaged in the app's assets (python/app: src/main/python; python/requirements: the
// outside packages, here the stand-ins of stubs/python) into files/chaquopy and puts both on
// sys.path.
package com.chaquo.python.android;

import android.content.Context;
import android.content.res.AssetManager;
import com.chaquo.python.Python;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AndroidPlatform extends Python.Platform {
    private final String[] path;

    public AndroidPlatform(Context context) {
        File base = new File(context.getFilesDir(), "chaquopy/AssetFinder");
        AssetManager assets = context.getAssets();
        try {
            // Every construction copies all of the assets again, whereas Chaquopy's own platform
            // skips extraction when the packaged files have not changed.
            extract(assets, "python/app", new File(base, "app"));
            extract(assets, "python/requirements", new File(base, "requirements"));
        } catch (IOException e) {
            throw new IllegalStateException("cannot extract Python code: " + e.getMessage(), e);
        }
        path = new String[] {new File(base, "app").getPath(), new File(base, "requirements").getPath()};
    }

    @Override
    public String[] getPath() {
        return path;
    }

    private static void extract(AssetManager assets, String from, File to) throws IOException {
        String[] names = assets.list(from);
        if (names == null || names.length == 0) {
            // A leaf: a file (an empty folder lists nothing either and is skipped when open fails).
            try (InputStream in = assets.open(from)) {
                to.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(to)) {
                    in.transferTo(out);
                }
            } catch (java.io.FileNotFoundException e) {
                to.mkdirs();
            }
            return;
        }
        to.mkdirs();
        for (String n : names) extract(assets, from + "/" + n, new File(to, n));
    }
}
