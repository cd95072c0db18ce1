package com.valtetro.swpc.wimdmservice.api;

import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.INTENT_WIMDM_SERVICE;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;

/**
 * Process-wide holder of the bind to the WiMDM service; the messenger and bind flag are static and
 * shared by all managers.
 */
public final class WiMDMServiceInit {

    private static final boolean DEBUG               = true;
    private static final String  TAG                 = "WiMDMServiceInit";

    private static volatile Messenger sMessenger;
    private static volatile boolean   sIsBind;
    private static WiMDMServiceInit sInstance;

    private Intent               mIntent             = new Intent(INTENT_WIMDM_SERVICE);
    private Context              mContext;

    /**
     * Binding starts at construction, but the connection callback arrives later on the main
     * thread.
     */
    private WiMDMServiceInit(Context context) {
        mContext = context;
        initWimdmService();
    }

    public static WiMDMServiceInit getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WiMDMServiceInit(context);
        }
        return sInstance;
    }

    /**
     * Get WiMDM service messenger.
     *
     * @return Messenger WiMDM service Messenger.
     */
    public Messenger getMessenger() {

        checkBindService();
        return sMessenger;
    }

    /**
     * WiMDM service bind status.
     *
     * @return boolean WiMDM service bind status
     */
    public boolean isBind() {

        checkBindService();
        return sIsBind;
    }

    private synchronized void setMessenger(Messenger messenger) {

        sMessenger = messenger;
    }

    private synchronized void setBind(boolean bind) {

        sIsBind = bind;
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceDisconnected(ComponentName name) {

            setMessenger(null);
            setBind(false);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            log(!DEBUG, "service has binded");
            setMessenger(new Messenger(service));
            setBind(true);
        }
    };

    /**
     * Spins for up to one second waiting for onServiceConnected. If called on the main thread, the
     * callback cannot run during the spin, so the full second always passes with no bind. It holds
     * no lock, so the callback's synchronized setters can run while it spins.
     */
    private void checkBindService() {

        boolean isbind = sIsBind;

        long start = System.currentTimeMillis();
        long end = System.currentTimeMillis();

        while (!isbind && end - start < 1000) {
            isbind = sIsBind;
            end = System.currentTimeMillis();
        }
        log(!DEBUG, "service bind time = " + (end - start) + "   sIsBind = " + sIsBind);
    }

    /**
     * make sure WiMDM Service has started.
     */
    public synchronized void initWimdmService() {
        // Starting before binding keeps the service alive after the last client unbinds. Services
        // are started and bound by explicit intents only, so the intent names the installed
        // service that answers the action; with none installed, nothing is started.
        ResolveInfo service = mContext.getPackageManager().resolveService(mIntent, 0);
        if (service != null && (sMessenger == null || !sIsBind)) {
            mIntent.setClassName(service.serviceInfo.packageName, service.serviceInfo.name);
            mContext.startService(mIntent);
            mContext.bindService(mIntent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private static void log(boolean isPrint, String info) {

        if (isPrint) {
            Thread thread = Thread.currentThread();
            long tid = thread.getId();
            String mettodName = thread.getStackTrace()[3].getMethodName();
            info = "[ tid : " + tid + "] " + "[ method : " + mettodName + "] " + info;
            Log.d("WiMDM", "[" + TAG + "]" + info);
        }
    }

}
