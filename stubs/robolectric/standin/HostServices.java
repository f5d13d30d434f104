/*
 * Stand-in for the host's "backup" and "content" system services, which Robolectric does not
 * serve: the backup manager says whether backup is enabled and counts its backupNow calls, and the
 * content service keeps the sync status listeners.
 */
package standin;

import android.app.backup.IBackupManager;
import android.content.ContentResolver;
import android.content.IContentService;
import android.content.ISyncStatusObserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

public class HostServices {
    public static class BackupManager extends IBackupManager.Default {
        public volatile boolean backupEnabled = true;
        public final AtomicInteger backupNowCalls = new AtomicInteger();

        @Override
        public boolean isBackupEnabled() {
            return backupEnabled;
        }

        @Override
        public void backupNow() {
            backupNowCalls.incrementAndGet();
        }
    }

    public static class ContentService extends IContentService.Default {
        public final List<ISyncStatusObserver> listeners =
                new CopyOnWriteArrayList<ISyncStatusObserver>();

        @Override
        public void addStatusChangeListener(int mask, ISyncStatusObserver listener) {
            listeners.add(listener);
        }

        @Override
        public void removeStatusChangeListener(ISyncStatusObserver listener) {
            listeners.remove(listener);
        }
    }

    public final BackupManager backup = new BackupManager();
    public final ContentService content = new ContentService();

    /** Registers new stand-ins as the host's "backup" and "content" services. */
    public static HostServices install() {
        HostServices services = new HostServices();
        ShadowServiceManager.addBinderService("backup", IBackupManager.class, services.backup);
        ShadowServiceManager.addBinderService("content", IContentService.class, services.content);
        // ContentResolver keeps the content service it found first
        ReflectionHelpers.setStaticField(ContentResolver.class, "sContentService", null);
        return services;
    }
}
