package com.valtetro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;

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
import com.valtetro.swpc.wimdmservice.api.WiMDMServiceInit;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The device's part around the WiMDM client library, under Robolectric (the device's stand-in):
 * a fresh process (the library's singletons cleared), the WiMDM stand-in registered for
 * android.intent.action.WIMDM_SERVICE, the sticky battery broadcast, and calls run on a thread of
 * their own while the main thread delivers the bind and the broadcasts.
 */
public final class WiMDMDevice {

    public final WiMDMService service;

    public WiMDMDevice(int batteryLevel) throws IllegalAccessException {
        for (Class<?> type : new Class<?>[] { WiMDMServiceInit.class, BackupAndRestoreManager.class,
                DeviceAdminManager.class, DeviceMonitorManager.class, EnvPathManager.class, InstallerManager.class,
                LMSManager.class, LogcatManager.class, NetworkManager.class, OTAUpdateManager.class,
                PowerPolicyManager.class }) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, field.getType() == boolean.class ? (Object) false : null);
                }
            }
        }
        ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), WiMDMService.class);
        Intent intent = new Intent(ServiceConstants.INTENT_WIMDM_SERVICE).setComponent(name);
        service = Robolectric.buildService(WiMDMService.class, intent).create().get();
        install(name, intent, service.onBind(intent));
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", batteryLevel).putExtra("scale", 100));
    }

    /**
     * Installs a service on the device: the package manager resolves intent's action to name, and
     * binding intent gives binder.
     */
    static void install(ComponentName name, Intent intent, IBinder binder) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForService(name,
                new IntentFilter(intent.getAction()));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, name,
                binder);
    }

    /**
     * Runs call on a thread of its own, as the library expects, while this (main) thread runs its
     * looper; gives call's result.
     */
    public static <T> T call(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task, "caller").start();
        long end = System.currentTimeMillis() + 30_000;
        while (!task.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return task.get(1, TimeUnit.MILLISECONDS);
    }
}
