// Stand-in for the kernel's statvfs behind Os.fstatvfs (libcore.io.Linux's native fstatvfs, which
// Robolectric's ShadowLinux lacks): as on a device, an open descriptor gets the block size, block
// counts and free blocks of the host volume that holds its file, found through /proc/self/fd. What
// ShadowLinux answers (stat, fstat, open, pread) stays.
package com.gallalio.android.host;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStatVfs;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false, minSdk = 26)
public class ShadowFileStoreLinux extends ShadowLinux {

    @Implementation
    protected StructStatVfs fstatvfs(FileDescriptor fd) throws ErrnoException {
        try {
            FileStore store = Files.getFileStore(Paths.get("/proc/self/fd/" + ReflectionHelpers.getField(fd, "fd")).toRealPath());
            long block = store.getBlockSize();
            return new StructStatVfs(block, block, store.getTotalSpace() / block, store.getUnallocatedSpace() / block,
                    store.getUsableSpace() / block, 0, 0, 0, 0, 0, 255);
        } catch (IOException e) {
            throw new ErrnoException("fstatvfs", OsConstants.EBADF);
        }
    }
}
