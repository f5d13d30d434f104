/*
 * Example: plays the system's backup manager around the transport, with Robolectric as the host.
 * Each properties file named in example.files is one package's backup data: the file's name, less
 * ".properties", is the package name, its key=value lines that app's data. The packages are
 * installed with an API key, backed up in one pass and restored, and each call's status and each
 * restored key and value are printed. Run it with the README's example command.
 */
package com.google.android.backup;

import android.app.backup.BackupTransport;
import android.app.backup.RestoreSet;
import android.content.pm.PackageInfo;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackupManagerExample {
    @Test
    public void run() throws Exception {
        TransportHost host = new TransportHost(1 << 20);
        host.log = System.out;
        Map<PackageInfo, Map<String, byte[]>> packages =
                new LinkedHashMap<PackageInfo, Map<String, byte[]>>();
        for (String name : System.getProperty("example.files", "").split("[,\\s]+")) {
            if (name.isEmpty()) {
                continue;
            }
            Properties properties = new Properties();
            try (Reader in = new FileReader(name, StandardCharsets.UTF_8)) {
                properties.load(in);
            }
            Map<String, byte[]> data = new LinkedHashMap<String, byte[]>();
            for (String key : properties.stringPropertyNames()) {
                data.put(key, properties.getProperty(key).getBytes(StandardCharsets.UTF_8));
            }
            String packageName = new File(name).getName().replaceFirst("\\.properties$", "");
            packages.put(host.install(packageName, "example-api-key"), data);
        }

        for (int pass = 0; pass < 2; pass++) {
            boolean initialize = false;
            for (Map.Entry<PackageInfo, Map<String, byte[]>> app : packages.entrySet()) {
                initialize |= host.backup(app.getKey(), app.getValue())
                        == BackupTransport.TRANSPORT_NOT_INITIALIZED;
            }
            initialize |= host.finishBackup() == BackupTransport.TRANSPORT_NOT_INITIALIZED;
            if (!initialize || host.initialize() != BackupTransport.TRANSPORT_OK) {
                break;
            }
        }

        List<RestoreSet> sets = TransportHost.get(host.transport::getAvailableRestoreSets);
        for (RestoreSet set : sets) {
            System.out.println("restore set: " + set.name + " token " + set.token);
        }
        for (Map.Entry<String, Map<String, byte[]>> app : host.restore(sets.get(0).token,
                packages.keySet().toArray(new PackageInfo[0])).entrySet()) {
            for (Map.Entry<String, byte[]> setting : app.getValue().entrySet()) {
                System.out.println(app.getKey() + ": " + setting.getKey() + "="
                        + new String(setting.getValue(), StandardCharsets.UTF_8));
            }
        }
        host.close();
    }
}
