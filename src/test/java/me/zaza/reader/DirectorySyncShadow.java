/*
 * Test host only: Robolectric's ShadowLinux opens every path through RandomAccessFile, which cannot
 * open a directory, so the app's directory fsync after a rename (ChapterStorage.syncDirectory)
 * fails with EIO. Here a directory opens as an unbound descriptor, so its fsync and close do
 * nothing; files open as before. robolectric.properties registers it for every test and the
 * start command.
 */
package me.zaza.reader;

import android.system.ErrnoException;
import java.io.File;
import java.io.FileDescriptor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
public class DirectorySyncShadow extends ShadowLinux {
    @Implementation
    @Override
    protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        if (new File(path).isDirectory()) return new FileDescriptor();
        return super.open(path, flags, mode);
    }
}
