// Stand-in for opening a folder as a file (ParcelFileDescriptor.open on a directory, as the storage
// provider does for a picked folder): Robolectric's ShadowParcelFileDescriptor opens through
// RandomAccessFile, which refuses folders, so a folder opened read-only gets the host's own
// descriptor on it, as Android's open(2) gives, closed with the ParcelFileDescriptor. Files open as
// before.
package com.gallalio.android.host;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

@Implements(ParcelFileDescriptor.class)
public class ShadowFolderFileDescriptor extends ShadowParcelFileDescriptor {
    private FileChannel folder;

    @Implementation
    protected static ParcelFileDescriptor open(File file, int mode) throws FileNotFoundException {
        if (!file.isDirectory() || mode != ParcelFileDescriptor.MODE_READ_ONLY) {
            return ShadowParcelFileDescriptor.open(file, mode);
        }
        try {
            FileChannel channel = FileChannel.open(file.toPath());
            ParcelFileDescriptor descriptor = new ParcelFileDescriptor((FileDescriptor) ReflectionHelpers.getField(channel, "fd"));
            ((ShadowFolderFileDescriptor) Shadow.extract(descriptor)).folder = channel;
            return descriptor;
        } catch (IOException e) {
            throw new FileNotFoundException(file + ": " + e.getMessage());
        }
    }

    @Implementation
    protected void close() throws IOException {
        if (folder != null) {
            folder.close();
        }
        super.close();
    }
}
