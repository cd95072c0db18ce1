package com.valtetro.swpc.wimdmservice.api;

import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_MONITOR_RESPONSE;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * Client for the temperature control request; the call blocks until a 611 reply arrives.
 */
public final class DeviceMonitorManager {
    private static final String TAG = "DeviceMonitorManager";
    private static final boolean DEBUG = true;
    private static final String LOG_TAG = "WiMDM";

    // use this thread to handle background operations
    private HandlerThread mMsgReceiverThread;

    /**
     * Lazily created singleton; getInstance is not synchronized.
     */
    private static DeviceMonitorManager sInstance;
    // current service in bind state.
    private boolean mIsBind = false;
    // client side Messenger object
    private Messenger mMessenger;
    // client side incoming handler object
    private IncomingHandler mIncomingHandler;
    // service side Messenger object
    private Messenger mService;
    // use to synchronize and wait for the reply message from service side,
    private ReplyLock mLock = new ReplyLock();
    // return boolean value from service side
    private boolean result = false;

    // Initialize binding binder service object
    private WiMDMServiceInit mServiceInit;
    /**
     * Kept as a field, though it is used only to build the handler.
     */
    private Looper looper;
    // the Context of the current process
    private Context mContext;


    // this constructor is private which can not be instantiated outside of the
    // class
    private DeviceMonitorManager(Context context) {
        // apply background thread
        mMsgReceiverThread = new HandlerThread("DeviceMonitor");
        mMsgReceiverThread.start();
        mContext = context.getApplicationContext();
        mServiceInit = WiMDMServiceInit.getInstance(mContext);
        // create a client incoming message handler
        looper = mMsgReceiverThread.getLooper();
        mIncomingHandler = new IncomingHandler(looper);
        // create client side Messenger object
        mMessenger = new Messenger(mIncomingHandler);

        init();
    }
    /**
     *  get DeviceMonitorManager INSTANCE
     * 
     * @param context
     * @return DeviceMonitorManager
     */
    public static DeviceMonitorManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DeviceMonitorManager(context);
        }
        return sInstance;
    }

    // init binder service
    private void init() {

        mServiceInit.initWimdmService();
        // init the service side Messenger object to bind binder service
        mService = mServiceInit.getMessenger();
        // init current service in bind state or not.
        mIsBind = mServiceInit.isBind();
    }

    // check whether bind binder service
    private void checkServiceBind() {
        // Refreshes the cached Messenger and bind flag only when none is held yet or the flag is
        // still true, or once the service is bound again.
        if (mService == null || mIsBind || mServiceInit.isBind()) {
            mService = mServiceInit.getMessenger();
            mIsBind = mServiceInit.isBind();
        }
    }

    /**
     * below method is using to register/unregister a Messenger to service side
     * 
     * @param bindType
     *            1 to register, 2 to unregister
     */
    private void doRegisterOrUnRegister(int bindType) {
        Message msg;
        try {
            // Message code 1 registers and 2 unregisters mMessenger; replyTo gives the service the
            // reply target.
            msg = Message.obtain(null, bindType);
            msg.replyTo = mMessenger;
            mService.send(msg);
        } catch (RemoteException e) {
            if (DEBUG)
                e.printStackTrace();
        }
    }

    /**
     * the method is controlTemperature ;
     * 
     * @param enable true to enable control/false to disable control 
     */
    public void controlTemperature(boolean enable) {
        // before use binder service, must check Service bind success or not
        checkServiceBind();
        // This synchronized is must need to ensure test synced mechanism
        // enable correct
        synchronized (mLock) {
            // The log text reads lockscreen here, and nothing prints because isPrint is false.
            log(false, "lockscreen; checkServiceBind isBind = " + mIsBind);
            if (mService != null && mIsBind) {
                // register Messenger
                doRegisterOrUnRegister(1);

                try {
                    // send a temperature control request to service

                    Message msg = Message.obtain(null,
                            610, 0, 0);
                    Bundle bundle = new Bundle();
                    // The flag travels in the data Bundle under the key EnableControl.
                    bundle.putBoolean("EnableControl", enable);
                    msg.setData(bundle);
                    // Request code 610; only the 611 reply wakes the waiting caller.
                    mService.send(msg);
                    // blocked waiting for result from binder service
                    mLock.await(MSG_MONITOR_RESPONSE);
                } catch (RemoteException e) {
                    log(false, "getInstallByPolicy() couldn't connect" + e.getMessage());
                } catch (InterruptedException e) {
                    if (DEBUG)
                        e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
                // unregister Messenger
                doRegisterOrUnRegister(2);
            }
        }

    }

    /**
     * the class is client side incoming handler to handle receive message from server
     */
    private class IncomingHandler extends Handler {

        public IncomingHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // This synchronized is must need to ensure test synced mechanism enable correct
            synchronized (mLock) {
                // Replies other than 611 do not notify, so the caller keeps waiting.
                switch (msg.what) {
                    // temperature control reply
                    case 611:
                        getBool(msg);
                        break;
                    default: {
                        super.handleMessage(msg);
                        break;
                    }

                }
            }
        }

        // get the result from service side
        private void getBool(Message msg) {
            // This synchronized is must need to ensure test synced mechanism enable correct
            synchronized (mLock) {
                // Requires a Bundle in msg.obj; the boolean is stored in result, which no public
                // method reads.
                Bundle bundle = (Bundle) msg.obj;
                result = (boolean) bundle.getBoolean("bundle_service_key");
                // receive the message from service sucessful,release mLock,to let test case continue
                mLock.reply(msg.what);
            }
        }
    }

    /**
     * Logs only when isPrint is true; every call here passes false.
     */
    private static void log(boolean isPrint, String info) {
        if (isPrint) {
            Log.d(LOG_TAG, "[" + TAG + "]" + info);
        }
    }
}
