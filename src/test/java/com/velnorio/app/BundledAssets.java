/*
 * Does the packager's part for the JVM runs: Robolectric reads assets only from an APK, and no
 * APK is built here, so src/main/assets is zipped as an APK's assets/ folder and added to the
 * context's AssetManager, as the installed app would have it.
 */
package com.velnorio.app;

import android.content.Context;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class BundledAssets {
    private static File apk;

    public static synchronized void install(Context context) throws Exception {
        if (apk == null) {
            Path root = Paths.get("../src/main/assets");
            apk = File.createTempFile("assets", ".apk");
            apk.deleteOnExit();
            List<Path> files;
            try (Stream<Path> walk = Files.walk(root)) {
                files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
            }
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
                for (Path file : files) {
                    zip.putNextEntry(new ZipEntry("assets/" + root.relativize(file).toString().replace('\\', '/')));
                    zip.write(Files.readAllBytes(file));
                    zip.closeEntry();
                }
            }
        }
        context.getAssets().addAssetPath(apk.getPath());
    }
}
