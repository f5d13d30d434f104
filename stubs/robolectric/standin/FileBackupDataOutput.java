/*
 * Stand-in for Android's native backup-data writer, as a Robolectric shadow: BackupDataOutput
 * writes its entities to the file descriptor it was made with, in the format FileBackupDataInput
 * reads.
 */
package standin;

import android.app.backup.BackupDataOutput;

import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BackupDataOutput.class)
public class FileBackupDataOutput {
    private static final AtomicLong sNextHandle = new AtomicLong(1);
    private static final Map<Long, DataOutputStream> sWriters =
            new ConcurrentHashMap<Long, DataOutputStream>();

    @Implementation
    protected static long ctor(FileDescriptor fd) {
        long handle = sNextHandle.getAndIncrement();
        sWriters.put(handle, new DataOutputStream(new FileOutputStream(fd)));
        return handle;
    }

    @Implementation
    protected static void dtor(long handle) {
        sWriters.remove(handle);
    }

    @Implementation
    protected static int writeEntityHeader_native(long handle, String key, int dataSize) {
        try {
            // The key goes out in modified UTF-8, then the size as an int, with no padding;
            // Android's native writer instead writes a binary entity header and pads to four
            // bytes.
            sWriters.get(handle).writeUTF(key);
            sWriters.get(handle).writeInt(dataSize);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected static int writeEntityData_native(long handle, byte[] data, int size) {
        try {
            sWriters.get(handle).write(data, 0, size);
            return size;
        } catch (IOException e) {
            return -1;
        }
    }
}
