/*
 * Each incoming Message is handled on the service's own HandlerThread by answer, which updates the
 * public fields and builds a reply Bundle. The reply goes out as what + 1, after sleeping
 * replyDelay, and only if a client is registered. A RemoteException unregisters that client, and
 * an interrupted sleep drops the reply. Backup and restore requests broadcast first and then reply
 * with an empty Bundle, as the add-network request also does. A code that is neither handled nor a
 * key of paths gets no reply.
 */
package com.valtetro.stubs;

import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.*;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.shadows.ShadowLog;

/**
 * Stand-in for the WiMDM device-management service (android.intent.action.WIMDM_SERVICE), which
 * is not on these machines. It keeps the registered replyTo (what=1, dropped on what=2) and answers
 * each request code of ServiceConstants with its reply code, in the form each manager reads (a
 * Bundle in msg.obj under bundle_service_key), from its own state below: what is set is what is
 * read back. It runs on a thread of its own, as a service in another process would. The device's
 * log that it reads is Robolectric's (ShadowLog).
 */
public class WiMDMService extends Service {

    private static final String LEVELS = "VDIWEA";

    public String lockPassword;
    public boolean wiped;
    public boolean temperatureControl;
    public final Map<Integer, String> paths = new LinkedHashMap<Integer, String>();
    public boolean supportOTA = true;
    public boolean supportHami;
    /** Package name to uri of the apps the policy installs. */
    public final Map<String, String> installs = new LinkedHashMap<String, String>();
    public boolean lmsOn = true;
    public final List<String> lmsRegistration = new ArrayList<String>();
    public final List<String> allSsids = new ArrayList<String>();
    public final List<String> policySsids = new ArrayList<String>();
    public String enabledSsid;
    public final List<String> addedNetworks = new ArrayList<String>();
    public boolean supportImgUpdate = true;
    public boolean supportAppUpdate = true;
    public int imgUpdateBatLevel = 30;
    public int imageUpdates;
    public final List<String> updatedApps = new ArrayList<String>();
    /** Power mode name to screen brightness (0 to 255). */
    public final Map<String, Integer> powerModes = new LinkedHashMap<String, Integer>();
    public String powerMode;
    /** Whether a client's registration (code 1) is acknowledged with code 1 back to it. */
    public boolean acknowledgeRegister;
    /** How long each reply is held back, in milliseconds, as a slow service would. */
    public long replyDelay;

    private Messenger client;
    private Messenger messenger;

    @Override
    public void onCreate() {
        super.onCreate();
        paths.put(MSG_GET_APP_PATH_REQUEST, "/sdcard" + APP_PATH);
        paths.put(MSG_GET_BASIC_MATERIALS_PATH_REQUEST, "/sdcard" + BASIC_MATERIALS_PATH);
        paths.put(MSG_GET_GENERAL_MATERIALS_PATH_REQUEST, "/sdcard" + GENERAL_MATERIALS_PATH);
        paths.put(MSG_GET_HOMEWORK_PATH_REQUEST, "/sdcard" + HOMEWORK_PATH);
        paths.put(MSG_GET_EXAM_PATH_REQUEST, "/sdcard" + EXAM_PATH);
        paths.put(MSG_GET_OTA_IMAGE_PATH_REQUEST, "/sdcard" + OTA_IMAGE_PATH);
        paths.put(MSG_GET_CONFIG_PATH_REQUEST, "/sdcard" + CONFIG_PATH);
        paths.put(MSG_GET_SIGNATURE_PATH_REQUEST, "/sdcard" + SIGNATURE_PATH);
        HandlerThread thread = new HandlerThread("WiMDMService");
        thread.start();
        messenger = new Messenger(new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                answer(msg);
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    private void answer(Message msg) {
        Bundle in = msg.obj instanceof Bundle ? (Bundle) msg.obj : msg.getData();
        Bundle out = new Bundle();
        switch (msg.what) {
        case MSG_REGISTER_CLIENT:
            client = msg.replyTo;
            if (acknowledgeRegister) {
                send(Message.obtain(null, MSG_REGISTER_CLIENT));
            }
            return;
        case MSG_UNREGISTER_CLIENT:
            client = null;
            return;
        case MSG_BACKUPFILE_REQUEST:
        case MSG_RESTOREFILE_REQUEST:
            boolean backup = msg.what == MSG_BACKUPFILE_REQUEST;
            sendBroadcast(new Intent(INTENT_WIMDM_BACKUPORRESTOREFILE_SUCCESS)
                    .putExtra(BACKUPORRESTORE, backup ? INTENT_WIMDM_BACKUP : INTENT_WIMDM_RESTORE));
            break;
        case MSG_LOCK_SCREEN_REQUEST:
            lockPassword = in.getString("password");
            out.putBoolean(BUNDLE_SERVICE_KEY, lockPassword != null);
            break;
        case MSG_WIPE_DATA_REQUEST:
            wiped = true;
            out.putBoolean(BUNDLE_SERVICE_KEY, true);
            break;
        case MSG_MONITOR_REQUEST:
            temperatureControl = in.getBoolean("EnableControl");
            out.putBoolean(BUNDLE_SERVICE_KEY, true);
            break;
        case MSG_SUPPORT_OTA_REQUEST:
            out.putBoolean(BUNDLE_SERVICE_KEY, supportOTA);
            break;
        case MSG_SUPPORT_HAMI_REQUEST:
            out.putBoolean(BUNDLE_SERVICE_KEY, supportHami);
            break;
        case MSG_GET_INSTALL_LIST_REQUEST:
            ArrayList<String> list = new ArrayList<String>();
            for (Map.Entry<String, String> app : installs.entrySet()) {
                list.add(app.getKey() + ":packageName;uri:" + app.getValue());
            }
            out.putStringArrayList(BUNDLE_SERVICE_KEY, list);
            break;
        case MSG_REGISTER_LMS_REQUEST:
            out.putInt(BUNDLE_SERVICE_KEY, registerToLms(in));
            break;
        case MSG_LOGCAT_REQUEST:
            out.putStringArrayList(BUNDLE_SERVICE_KEY, logLines(in.getString("level"), in.getString("tag")));
            break;
        case MSG_GET_NETWOK_REQUEST:
            String mode = in.getString(BUNDLE_NETWOK_KEY);
            ArrayList<String> ssids = new ArrayList<String>();
            if ("all".equals(mode)) {
                ssids.addAll(allSsids);
            } else if ("policy".equals(mode)) {
                ssids.addAll(policySsids);
            } else if ("enable".equals(mode) && enabledSsid != null) {
                ssids.add(enabledSsid);
            }
            out.putStringArrayList(BUNDLE_SERVICE_KEY, ssids);
            break;
        case MSG_SET_NETWOK_REQUEST:
            String ssid = in.getString(BUNDLE_NETWOK_KEY);
            boolean allowed = policySsids.contains(ssid) && allSsids.contains(ssid);
            if (allowed) {
                enabledSsid = ssid;
            }
            out.putBoolean(BUNDLE_SERVICE_KEY, allowed);
            break;
        case MSG_ADD_NETWOK_REQUEST:
            for (String policySsid : policySsids) {
                if (!addedNetworks.contains(policySsid)) {
                    addedNetworks.add(policySsid);
                }
            }
            break;
        case MSG_UPDATE_IMG_REQUEST:
            if (supportImgUpdate) {
                imageUpdates++;
            }
            out.putBoolean(BUNDLE_SERVICE_KEY, supportImgUpdate);
            break;
        case MSG_UPDATE_APP_REQUEST:
            String apk = in.getString(APP_URI);
            boolean update = supportAppUpdate && apk != null && apk.endsWith(".apk");
            if (update) {
                updatedApps.add(apk);
            }
            out.putBoolean(BUNDLE_SERVICE_KEY, update);
            break;
        case MSG_APP_UPDATE_ENABLE_REQUEST:
            out.putBoolean(BUNDLE_SERVICE_KEY, supportAppUpdate);
            break;
        case MSG_IMG_UPDATE_ENABLE_REQUEST:
            out.putBoolean(BUNDLE_SERVICE_KEY, supportImgUpdate);
            break;
        case MSG_IMG_UPDATE_BATTER_LEVEL_REQUEST:
            out.putInt(BUNDLE_SERVICE_KEY, imgUpdateBatLevel);
            break;
        case MSG_POWER_MODE_REQUEST:
            String name = in.getString(BUNDLE_POWER_MODE_KEY);
            ArrayList<String> reply = new ArrayList<String>();
            if (name == null) {
                reply.addAll(powerModes.keySet());
            } else if (powerModes.containsKey(name)) {
                powerMode = name;
                reply.add(String.valueOf(powerModes.get(name)));
            }
            out.putStringArrayList(BUNDLE_SERVICE_KEY, reply);
            break;
        default:
            if (paths.containsKey(msg.what)) {
                out.putString(BUNDLE_SERVICE_KEY, paths.get(msg.what));
                break;
            }
            return;
        }
        try {
            Thread.sleep(replyDelay);
        } catch (InterruptedException e) {
            return;
        }
        send(Message.obtain(null, msg.what + 1, out));
    }

    private void send(Message reply) {
        if (client != null) {
            try {
                client.send(reply);
            } catch (RemoteException e) {
                client = null;
            }
        }
    }

    /**
     * LMS register results: 1 registered, 0 registration off, -3 no student data or url, -1 an
     * action other than PUT, POST or GET.
     */
    private int registerToLms(Bundle in) {
        String[] data = in.getStringArray(BUNDLE_STUDENT_REGISTER_DATA_KEY);
        String url = in.getString(BUNDLE_STUDENT_REGISTER_URL_KEY);
        String action = in.getString(BUNDLE_STUDENT_REGISTER_ACTION_KEY);
        if (!lmsOn) {
            return 0;
        }
        if (data == null || data.length == 0 || url == null || url.isEmpty()) {
            return -3;
        }
        if (!Arrays.asList("PUT", "POST", "GET").contains(action)) {
            return -1;
        }
        lmsRegistration.clear();
        lmsRegistration.add(action + " " + url);
        lmsRegistration.addAll(Arrays.asList(data));
        return 1;
    }

    /**
     * The device's log lines at level or above (V, D, I, W, E, A) with the tag given (any tag
     * when it is null or empty), as "L/tag: message".
     */
    private static ArrayList<String> logLines(String level, String tag) {
        int min = level == null || level.isEmpty() ? 0 : LEVELS.indexOf(level.toUpperCase().charAt(0));
        ArrayList<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            int priority = item.type - Log.VERBOSE;
            if (priority >= min && (tag == null || tag.isEmpty() || tag.equals(item.tag))) {
                lines.add(LEVELS.charAt(priority) + "/" + item.tag + ": " + item.msg);
            }
        }
        return lines;
    }
}
