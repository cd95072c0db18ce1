/*
 * Tests each WiMDM manager against a stub device and service, using Robolectric. Each test builds
 * a new WiMDMDevice and sets fields on its stub service before the call under test. It then runs
 * the manager calls through WiMDMDevice.call and asserts on what the manager returned or on what
 * the service recorded. Besides plain requests, the tests cover a success broadcast, a service
 * disconnect and reconnect, a reply that arrives after ReplyLock.REPLY_TIMEOUT, and a registration
 * acknowledgement that comes before the reply.
 */
package com.valtetro.swpc.wimdmservice.api;

import static com.valtetro.stubs.WiMDMDevice.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.util.Log;

import com.valtetro.stubs.WiMDMDevice;
import com.valtetro.stubs.WiMDMService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WiMDMManagersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void backupAndRestoreReachTheService() throws Exception {
        new WiMDMDevice(80);
        List<Integer> done = new ArrayList<Integer>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // -1 is the default when the broadcast has no BACKUPORRESTORE extra, so a missing
                // extra shows up as -1 and fails the assertion.
                done.add(intent.getIntExtra(ServiceConstants.BACKUPORRESTORE, -1));
            }
        }, new IntentFilter(ServiceConstants.INTENT_WIMDM_BACKUPORRESTOREFILE_SUCCESS));
        call(() -> {
            BackupAndRestoreManager.getInstance(context).backupFile();
            BackupAndRestoreManager.getInstance(context).restoreFile();
            return null;
        });
        // Order matters: the backup broadcast must arrive before the restore one.
        assertEquals(Arrays.asList(ServiceConstants.INTENT_WIMDM_BACKUP, ServiceConstants.INTENT_WIMDM_RESTORE), done);
    }

    @Test
    public void lockScreenAndWipeDataReachTheService() throws Exception {
        WiMDMDevice device = new WiMDMDevice(80);
        call(() -> {
            DeviceAdminManager.getInstance(context).lockScreen("2468");
            DeviceAdminManager.getInstance(context).wipeData();
            return null;
        });
        assertEquals("2468", device.service.lockPassword);
        assertTrue(device.service.wiped);
    }

    @Test
    public void controlTemperatureSetsTheService() throws Exception {
        WiMDMDevice device = new WiMDMDevice(80);
        call(() -> {
            DeviceMonitorManager.getInstance(context).controlTemperature(true);
            return null;
        });
        assertTrue(device.service.temperatureControl);
    }

    @Test
    public void eachPathAndSupportComesFromTheService() throws Exception {
        WiMDMDevice device = new WiMDMDevice(80);
        // Only the exam path is set here; every path the getters return is still taken from
        // device.service.paths.
        device.service.paths.put(ServiceConstants.MSG_GET_EXAM_PATH_REQUEST, "/mnt/exam");
        device.service.supportOTA = false;
        device.service.supportHami = true;
        List<Object> got = call(() -> {
            EnvPathManager env = EnvPathManager.getInstance(context);
            return Arrays.<Object>asList(env.getAppPath(), env.getBasicmaterialsPath(), env.getGeneralMaterialsPath(),
                    env.getHomeworkPath(), env.getExampath(), env.getOTAImagePath(), env.getConfigPath(),
                    env.getSignaturePath(), env.supportOTA(), env.supportHami());
        });
        // expected is the service's path values in the map's iteration order, followed by
        // supportOTA false and supportHami true. The test therefore needs that order to match the
        // order in which the eight getters are called.
        List<Object> expected = new ArrayList<Object>(device.service.paths.values());
        expected.addAll(Arrays.asList(false, true));
        assertEquals(expected, got);
        // Index 4 is getExampath's result, which ties the one value set explicitly to the getter
        // that should return it.
        assertEquals("/mnt/exam", got.get(4));
    }

    @Test
    public void installListAndEnabledApplications() throws Exception {
        WiMDMDevice device = new WiMDMDevice(80);
        device.service.installs.put("com.example.reader", "content://apps/reader.apk");
        device.service.installs.put("com.example.maps", "content://apps/maps.apk");
        // An entry with an empty URI must also come back: the whole map, all three entries, is
        // compared with what getInstallByPolicy returns.
        device.service.installs.put("com.example.notes", "");
        InstallerManager installer = call(() -> InstallerManager.getInstance(context));
        assertEquals(device.service.installs, call(installer::getInstallByPolicy));
        // enableApplication gives true for a package listed in installs and false for one that is
        // not listed.
        assertTrue(call(() -> installer.enableApplication("com.example.maps")));
        assertFalse(call(() -> installer.enableApplication("com.example.game")));
    }

    @Test
    public void registerToLmsSendsTheStudentAndItsStatusHasText() throws Exception {
        WiMDMDevice device = new WiMDMDevice(80);
        LMSManager lms = call(() -> LMSManager.newInstance(context));
        Map<String, String> student = new LinkedHashMap<String, String>();
        student.put("name", "Lin Mei");
        student.put("seat", "14");
        // Return codes seen here: 1 on success, -3 for a null student map, and 0 once lmsOn is
        // false. The service records "method url" followed by the map's values in insertion order,
        // which LinkedHashMap keeps as name, then seat.
        assertEquals(1, (int) call(() -> lms.registerToLms(student, "http://lms.example/register", "POST")));
        assertEquals(Arrays.asList("POST http://lms.example/register", "Lin Mei", "14"), device.service.lmsRegistration);
        assertEquals(-3, (int) call(() -> lms.registerToLms(null, "http://lms.example/register", "POST")));
        device.service.lmsOn = false;
        assertEquals(0, (int) call(() -> lms.registerToLms(student, "http://lms.example/register", "POST")));

        // Codes 1, 0, -2 and -3 each get their own text. -1 and any unlisted code, such as 7, both
        // give "Other".
        assertEquals(Arrays.asList("Successful", "Registration off", "Other", "Network Error", "Data Error", "Other"),
                Arrays.asList(lms.getStatusInfo(1), lms.getStatusInfo(0), lms.getStatusInfo(-1), lms.getStatusInfo(-2),
                        lms.getStatusInfo(-3), lms.getStatusInfo(7)));
        // Unlike the calls above, setting and reading the LMS URI is not wrapped in call; the URI
        // given comes back with the same text.
        lms.setLMSUri(Uri.parse("http://lms.example"));
        assertEquals("http://lms.example", lms.getLMSUri().toString());
    }

    @Test
    public void logInfoIsFilteredByLevelAndTag() throws Exception {
        new WiMDMDevice(80);
        // Three lines are logged before the query. Only the line with level W and tag School comes
        // back, formatted as "W/School: a warning". The debug line and the line with another tag
        // are filtered out.
        Log.d("School", "a debug line");
        Log.w("School", "a warning");
        Log.e("Other", "another tag");
        assertEquals(Collections.singletonList("W/School: a warning"),
                call(() -> LogcatManager.getInstance(context).getLogInfo("W", "School")));
    }

    @Test
    public void networksListedSetAndAdded() throws Exception {
        WiMDMDevice device = new WiMDMDevice(80);
        device.service.allSsids.addAll(Arrays.asList("Home", "School-A"));
        device.service.policySsids.addAll(Arrays.asList("School-A", "School-B"));
        NetworkManager network = call(() -> NetworkManager.getInstance(context));
        assertEquals(Arrays.asList("Home", "School-A"), call(network::getAllSSID));
        assertEquals(Arrays.asList("School-A", "School-B"), call(network::getPolicySSID));
        // setWifi fails for "Home", which is only in allSsids and not in the policy list, and for
        // an empty name. It succeeds for "School-A", a policy SSID, and getEnableSSID then lists
        // only that SSID.
        assertFalse(call(() -> network.setWifi("Home")));
        assertFalse(call(() -> network.setWifi("")));
        assertTrue(call(() -> network.setWifi("School-A")));
        assertEquals(Collections.singletonList("School-A"), call(network::getEnableSSID));
        call(() -> {
            network.addNetwork();
            return null;
        });
        // addNetwork sends every policy SSID to the service, in list order.
        assertEquals(Arrays.asList("School-A", "School-B"), device.service.addedNetworks);

        // the service goes away: nothing is sent, and the earlier success is not reported again
        ServiceConnection connection = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0);
        // The first bound connection is taken from Robolectric's shadow application and told
        // directly that the service went away.
        connection.onServiceDisconnected(new ComponentName(context, WiMDMService.class));
        assertFalse(call(() -> network.setWifi("School-A")));
        // Reconnecting with a new binder from the stub's onBind makes setWifi succeed again, so
        // the manager uses the binder it is given on connect.
        connection.onServiceConnected(new ComponentName(context, WiMDMService.class), device.service.onBind(null));
        assertTrue(call(() -> network.setWifi("School-A")));
    }

    @Test
    public void aReplyThatNeverComesEndsTheWaitAfterTheTimeout() throws Exception {
        WiMDMDevice device = new WiMDMDevice(80);
        LogcatManager logcat = call(() -> LogcatManager.getInstance(context));
        // The reply is held back 2000 ms past REPLY_TIMEOUT. ReplyLock.await's loop therefore ends
        // when the time left reaches zero, with the recorded code never matching. getLogInfo then
        // returns an empty list even though a matching warning exists, and at least REPLY_TIMEOUT
        // milliseconds have passed.
        device.service.replyDelay = ReplyLock.REPLY_TIMEOUT + 2000;
        Log.w("School", "a warning");
        long start = System.currentTimeMillis();
        assertEquals(Collections.emptyList(), call(() -> logcat.getLogInfo("W", "School")));
        assertTrue(System.currentTimeMillis() - start >= ReplyLock.REPLY_TIMEOUT);
    }

    @Test
    public void otaUpdatesAndSupport() throws Exception {
        WiMDMDevice device = new WiMDMDevice(80);
        device.service.supportAppUpdate = false;
        OTAUpdateManager ota = call(() -> OTAUpdateManager.getInstance(context));
        // The threshold reported is 30. updateImage succeeds from the device built with 80, and
        // the service counts exactly one image update.
        assertEquals(30, (int) call(ota::getImgUpdateBatLevel));
        assertTrue(call(ota::updateImage));
        assertEquals(1, device.service.imageUpdates);
        assertTrue(call(ota::supportImgUpdate));
        assertFalse(call(ota::supportAppUpdate));
        // updateApplication is refused while supportAppUpdate is false. Once it is true, the
        // service records the file URI's path, "/sdcard/reader.apk", rather than the whole URI.
        assertFalse(call(() -> ota.updateApplication(Uri.parse("file:///sdcard/reader.apk"))));
        device.service.supportAppUpdate = true;
        assertTrue(call(() -> ota.updateApplication(Uri.parse("file:///sdcard/reader.apk"))));
        assertEquals(Collections.singletonList("/sdcard/reader.apk"), device.service.updatedApps);
    }

    @Test
    public void updateImageIsRefusedAtOrBelowTheThreshold() throws Exception {
        // 30 equals the threshold getImgUpdateBatLevel reported in otaUpdatesAndSupport.
        // updateImage is refused at that value and again after imgUpdateBatLevel is raised to 40.
        // imageUpdates staying 0 shows that no update request reached the service.
        WiMDMDevice device = new WiMDMDevice(30);
        OTAUpdateManager ota = call(() -> OTAUpdateManager.getInstance(context));
        assertFalse(call(ota::updateImage));
        device.service.imgUpdateBatLevel = 40;
        assertFalse(call(ota::updateImage));
        assertEquals(0, device.service.imageUpdates);
    }

    @Test
    public void powerModesAndTheOneEntryReplySetsTheWindowsBrightness() throws Exception {
        WiMDMDevice device = new WiMDMDevice(80);
        device.service.powerModes.put("Normal", 200);
        device.service.powerModes.put("Saving", 51);
        // the service acknowledges each registration before it answers
        device.service.acknowledgeRegister = true;
        // ReplyLock.await keeps waiting through the acknowledgement, because its code is not the
        // one awaited. The 200 ms delay holds back the real reply, so an await that ended early
        // would see no power modes.
        device.service.replyDelay = 200;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PowerPolicyManager power = call(() -> PowerPolicyManager.getInstance(activity));
        List<String> names = call(power::getPowerModeName);
        assertEquals(Arrays.asList("Normal", "Saving"), names);
        // Mode "Saving" is 51, and 51 / 255 = 0.2, which becomes the window's screenBrightness.
        // setPowerMode is called outside call.
        power.setPowerMode("Saving");
        assertEquals("Saving", device.service.powerMode);
        assertEquals(0.2f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        // An unknown mode name leaves the window's brightness as it was.
        power.setPowerMode("Unknown");
        assertEquals(0.2f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        // The list returned earlier is still the same after both setPowerMode calls.
        assertEquals(Arrays.asList("Normal", "Saving"), names);

        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        // 200 / 255 ≈ 0.784 goes to the second activity's window only; the first activity keeps
        // 0.2.
        PowerPolicyManager.getInstance(second).setPowerMode("Normal");
        assertEquals(200 / 255f, second.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(0.2f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
    }
}
