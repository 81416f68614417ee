/*
 * Stand-in for the part of Android's Os (libcore.io.Linux) that SaveShareProvider's FS uses and
 * Robolectric lacks: rename, which replaces its target in one step, and lstat, which reports a
 * symbolic link as one. A Robolectric shadow; Robolectric's ShadowLinux keeps the rest.
 */
package io.github.dranolix.game;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class OsStandIn extends ShadowLinux {

    @Implementation
    protected void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.move(Paths.get(oldPath), Paths.get(newPath),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // Any failure gives EIO here, while the real rename reports the actual errno, such as
            // ENOENT.
            throw new ErrnoException("rename", OsConstants.EIO);
        }
    }

    @Override
    @Implementation
    protected StructStat lstat(String path) throws ErrnoException {
        if (!Files.isSymbolicLink(Paths.get(path))) {
            return super.lstat(path);
        }
        // Every other field is zero here, unlike the real lstat.
        return new StructStat(0, 0, OsConstants.S_IFLNK | 0777, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }
}
