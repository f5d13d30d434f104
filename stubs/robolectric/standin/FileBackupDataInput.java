/*
 * Stand-in for Android's native backup-data reader, as a Robolectric shadow: BackupDataInput reads
 * its entities from the file descriptor it was made with, in the format FileBackupDataOutput
 * writes (for each entity the key in modified UTF-8, the data size as an int, -1 for a deletion,
 * then the data).
 */
package standin;

import android.app.backup.BackupDataInput;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(BackupDataInput.class)
public class FileBackupDataInput {
    private static final AtomicLong sNextHandle = new AtomicLong(1);
    private static final Map<Long, Reader> sReaders = new ConcurrentHashMap<Long, Reader>();

    private static class Reader {
        final DataInputStream in;
        int remaining;

        Reader(FileDescriptor fd) {
            in = new DataInputStream(new FileInputStream(fd));
        }
    }

    @Implementation
    protected static long ctor(FileDescriptor fd) {
        long handle = sNextHandle.getAndIncrement();
        sReaders.put(handle, new Reader(fd));
        return handle;
    }

    @Implementation
    protected static void dtor(long handle) {
        sReaders.remove(handle);
    }

    /** 0 with the header filled in, 1 at the end of the data, -1 on an error. */
    @Implementation
    protected int readNextHeader_native(long handle,
            @ClassName("android.app.backup.BackupDataInput$EntityHeader") Object header) {
        Reader reader = sReaders.get(handle);
        try {
            reader.in.skipNBytes(reader.remaining);
            reader.remaining = 0;
            String key;
            try {
                key = reader.in.readUTF();
            } catch (EOFException e) {
                return 1;
            }
            int size = reader.in.readInt();
            reader.remaining = Math.max(size, 0);
            ReflectionHelpers.setField(header, "key", key);
            ReflectionHelpers.setField(header, "dataSize", size);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected int readEntityData_native(long handle, byte[] data, int offset, int size) {
        Reader reader = sReaders.get(handle);
        try {
            int count = reader.in.readNBytes(data, offset, Math.min(size, reader.remaining));
            reader.remaining -= count;
            return count;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected int skipEntityData_native(long handle) {
        Reader reader = sReaders.get(handle);
        try {
            reader.in.skipNBytes(reader.remaining);
            reader.remaining = 0;
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }
}
