package com.valtetro.stubs;

import static com.valtetro.stubs.WiMDMDevice.call;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.valtetro.swpc.wimdmservice.api.BackupAndRestoreManager;
import com.valtetro.swpc.wimdmservice.api.DeviceAdminManager;
import com.valtetro.swpc.wimdmservice.api.DeviceMonitorManager;
import com.valtetro.swpc.wimdmservice.api.EnvPathManager;
import com.valtetro.swpc.wimdmservice.api.InstallerManager;
import com.valtetro.swpc.wimdmservice.api.LMSManager;
import com.valtetro.swpc.wimdmservice.api.LogcatManager;
import com.valtetro.swpc.wimdmservice.api.NetworkManager;
import com.valtetro.swpc.wimdmservice.api.OTAUpdateManager;
import com.valtetro.swpc.wimdmservice.api.PowerPolicyManager;
import com.valtetro.swpc.wimdmservice.api.ServiceConstants;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example: calls each manager of the WiMDM client library once against the WiMDM stand-in, on
 * Robolectric (the device's stand-in), and prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class WiMDMExample {

    @Test
    public void run() throws Exception {
        WiMDMDevice device = new WiMDMDevice(80);
        device.service.installs.put("com.example.reader", "content://apps/reader.apk");
        device.service.allSsids.addAll(Arrays.asList("Home", "School-A", "School-B"));
        device.service.policySsids.addAll(Arrays.asList("School-A", "School-B"));
        device.service.powerModes.put("Normal", 200);
        device.service.powerModes.put("Saving", 64);
        Context context = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                System.out.println("  broadcast: " + intent.getAction() + " backupOrRestore="
                        + intent.getIntExtra(ServiceConstants.BACKUPORRESTORE, -1));
            }
        }, new IntentFilter(ServiceConstants.INTENT_WIMDM_BACKUPORRESTOREFILE_SUCCESS));

        call(() -> {
            BackupAndRestoreManager backup = BackupAndRestoreManager.getInstance(context);
            backup.backupFile();
            backup.restoreFile();
            return null;
        });
        System.out.println("W1 backupFile, restoreFile: answered");

        call(() -> {
            DeviceAdminManager.getInstance(context).lockScreen("2468");
            DeviceAdminManager.getInstance(context).wipeData();
            return null;
        });
        System.out.println("W2 lockScreen(2468): service's lock password = " + device.service.lockPassword
                + "; wipeData: wiped = " + device.service.wiped);

        call(() -> {
            DeviceMonitorManager.getInstance(context).controlTemperature(true);
            return null;
        });
        System.out.println("W3 controlTemperature(true): service's temperature control = " + device.service.temperatureControl);

        System.out.println("W4 " + call(() -> {
            EnvPathManager env = EnvPathManager.getInstance(context);
            return "app " + env.getAppPath() + ", basic materials " + env.getBasicmaterialsPath()
                    + ", general materials " + env.getGeneralMaterialsPath() + ", homework " + env.getHomeworkPath()
                    + ", exam " + env.getExampath() + ", OTA image " + env.getOTAImagePath() + ", config "
                    + env.getConfigPath() + ", signature " + env.getSignaturePath() + ", supportOTA "
                    + env.supportOTA() + ", supportHami " + env.supportHami();
        }));

        System.out.println("W5 " + call(() -> {
            InstallerManager installer = InstallerManager.getInstance(context);
            return "getInstallByPolicy " + installer.getInstallByPolicy() + ", enableApplication(com.example.reader) "
                    + installer.enableApplication("com.example.reader") + ", enableApplication(com.example.game) "
                    + installer.enableApplication("com.example.game");
        }));

        System.out.println("W6 " + call(() -> {
            LMSManager lms = LMSManager.newInstance(context);
            Map<String, String> student = new LinkedHashMap<String, String>();
            student.put("name", "Lin Mei");
            student.put("seat", "14");
            int status = lms.registerToLms(student, "http://lms.school.example/register", "POST");
            lms.setLMSUri(Uri.parse("http://lms.school.example"));
            return "registerToLms " + status + " (" + lms.getStatusInfo(status) + "), LMS uri " + lms.getLMSUri();
        }));

        System.out.println("W7 getLogInfo(D, WiMDM) " + call(
                () -> LogcatManager.getInstance(context).getLogInfo("D", "WiMDM")));

        System.out.println("W8 " + call(() -> {
            NetworkManager network = NetworkManager.getInstance(context);
            String all = "getAllSSID " + network.getAllSSID() + ", getPolicySSID " + network.getPolicySSID();
            boolean set = network.setWifi("School-B");
            network.addNetwork();
            return all + ", setWifi(School-B) " + set + ", getEnableSSID " + network.getEnableSSID()
                    + ", addNetwork: added " + device.service.addedNetworks;
        }));

        OTAUpdateManager ota = call(() -> OTAUpdateManager.getInstance(context));
        System.out.println("W9 " + call(() -> {
            return "getImgUpdateBatLevel " + ota.getImgUpdateBatLevel() + ", updateImage (battery 80) "
                    + ota.updateImage() + ", updateApplication " + ota.updateApplication(Uri.parse("file:///sdcard/reader.apk"))
                    + ", supportImgUpdate " + ota.supportImgUpdate() + ", supportAppUpdate " + ota.supportAppUpdate();
        }));

        PowerPolicyManager power = call(() -> PowerPolicyManager.getInstance(activity));
        String names = "getPowerModeName " + call(power::getPowerModeName);
        // setPowerMode sets the window's brightness: it runs on the activity's UI thread.
        power.setPowerMode("Saving");
        System.out.println("W10 " + names + ", setPowerMode(Saving): window brightness "
                + activity.getWindow().getAttributes().screenBrightness + " (64/255)");
    }
}
