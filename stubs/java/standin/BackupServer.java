/*
 * Stand-in for the backup server, which can't be had: HTTP on a loopback port, reading requests and
 * answering with the tags of com.google.android.backup.proto. It keeps each device's settings per
 * application, sorted by key, in memory. Within an application it deletes, then updates (an update
 * without a value deletes the key), then moves, and keeps the result only when every move found its
 * source and the application stays within the quota. Run it by itself with: port token quota.
 */
package standin;

import com.google.android.backup.proto.BackupMessageTypes;
import com.google.android.backup.proto.BackupRequest;
import com.google.android.backup.proto.BackupResponse;
import com.google.android.backup.proto.BackupSetting;
import com.google.common.io.protocol.ProtoBuf;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class BackupServer {
    private static class Device {
        final long registered = System.currentTimeMillis();
        long lastUpdate = registered;
        boolean initialized;
        final Map<String, TreeMap<String, byte[]>> applications =
                new HashMap<String, TreeMap<String, byte[]>>();
    }

    private final String mAuthToken;
    private final long mQuota;
    private final TreeMap<Long, Device> mDevices = new TreeMap<Long, Device>();
    private final HttpServer mServer;

    /** Serves on the loopback port (0 for any free one), taking one auth token. */
    public BackupServer(int port, String authToken, long quotaBytesPerApplication)
            throws IOException {
        mAuthToken = authToken;
        mQuota = quotaBytesPerApplication;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::exchange);
        mServer.start();
    }

    public static void main(String[] args) throws IOException {
        BackupServer server = new BackupServer(Integer.parseInt(args[0]), args[1],
                Long.parseLong(args[2]));
        System.out.println("Backup server on " + server.getUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/backup";
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The settings stored for a device's application, or null. */
    public synchronized SortedMap<String, byte[]> getSettings(long androidId, String application) {
        Device device = mDevices.get(androidId);
        return device == null ? null : device.applications.get(application);
    }

    private void exchange(HttpExchange exchange) throws IOException {
        byte[] body;
        int status = 200;
        try {
            body = handle(new ProtoBuf(BackupMessageTypes.BACKUP_REQUEST)
                    .parse(exchange.getRequestBody())).toByteArray();
        } catch (IOException | RuntimeException e) {
            body = String.valueOf(e).getBytes();
            status = 400;
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    synchronized ProtoBuf handle(ProtoBuf request) {
        ProtoBuf response = new ProtoBuf(BackupMessageTypes.BACKUP_RESPONSE);
        if (!request.has(BackupRequest.AUTH_TOKEN)
                || !mAuthToken.equals(request.getString(BackupRequest.AUTH_TOKEN))) {
            response.setInt(BackupResponse.AUTH_CODE,
                    BackupResponse.RESPONSE_CODE_AUTH_TOKEN_INVALID);
            return response;
        }
        long androidId = request.getLong(BackupRequest.ANDROID_ID);
        if (request.has(BackupRequest.CLEAR_DEVICE)) {
            Device device = new Device();
            ProtoBuf clear = request.getProtoBuf(BackupRequest.CLEAR_DEVICE);
            device.initialized = clear.has(BackupRequest.CLEAR_DEVICE_INITIALIZE)
                    && clear.getBool(BackupRequest.CLEAR_DEVICE_INITIALIZE);
            mDevices.put(androidId, device);
        }
        Device device = mDevices.get(androidId);
        int maxResponseSize = request.has(BackupRequest.MAX_RESPONSE_SIZE)
                ? request.getInt(BackupRequest.MAX_RESPONSE_SIZE) : Integer.MAX_VALUE;
        for (int i = 0; i < request.getCount(BackupRequest.APPLICATION); i++) {
            ProtoBuf application = request.getProtoBuf(BackupRequest.APPLICATION, i);
            ProtoBuf answer = response.addNewProtoBuf(BackupResponse.APPLICATION);
            String id = application.getString(BackupRequest.APPLICATION_ID);
            answer.setString(BackupResponse.APPLICATION_ID, id);
            answer.setInt(BackupResponse.APPLICATION_CODE, device == null || !device.initialized
                    ? BackupResponse.RESPONSE_CODE_DATA_NOT_INITIALIZED
                    : apply(device, id, application, answer, maxResponseSize));
        }
        if (request.has(BackupRequest.GET_DEVICES)) {
            for (Map.Entry<Long, Device> entry : mDevices.entrySet()) {
                ProtoBuf listed = response.addNewProtoBuf(BackupResponse.DEVICE);
                listed.setLong(BackupResponse.DEVICE_ANDROID_ID, entry.getKey());
                listed.setLong(BackupResponse.DEVICE_LAST_UPDATE_EPOCH, entry.getValue().lastUpdate);
                listed.setLong(BackupResponse.DEVICE_REGISTRATION_EPOCH,
                        entry.getValue().registered);
            }
        }
        return response;
    }

    private int apply(Device device, String id, ProtoBuf request, ProtoBuf answer,
            int maxResponseSize) {
        TreeMap<String, byte[]> stored = device.applications.get(id);
        TreeMap<String, byte[]> settings = stored == null ? new TreeMap<String, byte[]>()
                : new TreeMap<String, byte[]>(stored);
        for (int i = 0; i < request.getCount(BackupRequest.APPLICATION_DELETE_SETTING); i++) {
            ProtoBuf delete = request.getProtoBuf(BackupRequest.APPLICATION_DELETE_SETTING, i);
            String prefix = delete.has(BackupRequest.APPLICATION_DELETE_SETTING_PREFIX_KEY)
                    ? delete.getString(BackupRequest.APPLICATION_DELETE_SETTING_PREFIX_KEY) : "";
            String except = delete.has(BackupRequest.APPLICATION_DELETE_SETTING_EXCEPT_KEY)
                    ? delete.getString(BackupRequest.APPLICATION_DELETE_SETTING_EXCEPT_KEY) : null;
            settings.keySet().removeIf(key -> key.startsWith(prefix) && !key.equals(except));
        }
        for (int i = 0; i < request.getCount(BackupRequest.APPLICATION_UPDATE_SETTING); i++) {
            ProtoBuf update = request.getProtoBuf(BackupRequest.APPLICATION_UPDATE_SETTING, i);
            String key = update.getString(BackupSetting.KEY);
            if (update.has(BackupSetting.VALUE)) {
                settings.put(key, update.getBytes(BackupSetting.VALUE));
            } else {
                settings.remove(key);
            }
        }
        for (int i = 0; i < request.getCount(BackupRequest.APPLICATION_MOVE_SETTING); i++) {
            ProtoBuf move = request.getProtoBuf(BackupRequest.APPLICATION_MOVE_SETTING, i);
            byte[] value = settings.remove(
                    move.getString(BackupRequest.APPLICATION_MOVE_SETTING_SOURCE_KEY));
            if (value == null) {
                return BackupResponse.RESPONSE_CODE_MOVE_SOURCE_MISSING;
            }
            settings.put(move.getString(BackupRequest.APPLICATION_MOVE_SETTING_DESTINATION_KEY),
                    value);
        }
        long size = 0;
        for (Map.Entry<String, byte[]> setting : settings.entrySet()) {
            size += setting.getKey().length() + setting.getValue().length;
        }
        if (size > mQuota) {
            return BackupResponse.RESPONSE_CODE_SIZE_QUOTA_EXCEEDED;
        }
        if (!settings.equals(stored)) {
            device.applications.put(id, settings);
            device.lastUpdate = System.currentTimeMillis();
        }
        if (request.has(BackupRequest.APPLICATION_GET_SETTINGS)) {
            ProtoBuf get = request.getProtoBuf(BackupRequest.APPLICATION_GET_SETTINGS);
            String start = get.has(BackupRequest.APPLICATION_GET_SETTINGS_START_KEY)
                    ? get.getString(BackupRequest.APPLICATION_GET_SETTINGS_START_KEY) : "";
            int responseSize = 0;
            for (Map.Entry<String, byte[]> setting : settings.tailMap(start, true).entrySet()) {
                int settingSize = setting.getKey().length() + setting.getValue().length;
                if (responseSize > 0 && responseSize + settingSize > maxResponseSize) {
                    return BackupResponse.RESPONSE_CODE_RESPONSE_SIZE_EXCEEDED;
                }
                ProtoBuf value = answer.addNewProtoBuf(BackupResponse.APPLICATION_VALUES);
                value.setString(BackupSetting.KEY, setting.getKey());
                value.setBytes(BackupSetting.VALUE, setting.getValue());
                responseSize += settingSize;
            }
        }
        return BackupResponse.RESPONSE_CODE_SUCCESS;
    }
}
