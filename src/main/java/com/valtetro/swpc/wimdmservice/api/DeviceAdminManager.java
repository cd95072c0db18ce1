package com.valtetro.swpc.wimdmservice.api;

import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_LOCK_SCREEN_RESPONSE;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_WIPE_DATA_RESPONSE;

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
 * Client for the lock screen and wipe data requests; each call blocks until the service replies
 * and stores the boolean reply in result.
 */
public class DeviceAdminManager {
    private static final String TAG = "DeviceAdminManager";
    private static final boolean DEBUG = true;
    private static final String LOG_TAG = "WiMDM";

    // use this thread to handle background operations
    private HandlerThread mMsgReceiverThread;

    /**
     * Lazily created singleton; getInstance is not synchronized.
     */
    private static DeviceAdminManager sInstance;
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
    /**
     * Holds the boolean from the last 301 or 311 reply; no public method returns it.
     */
    private boolean result = false;

    /**
     * Bundle key under which the lock screen password is sent.
     */
    private String PASSWORD = "password";

    // Initialize binding binder service object
    private WiMDMServiceInit mServiceInit;
    // the Context of the current process
    private Context mContext;


    // this constructor is private which can not be instantiated outside of the
    // class
    private DeviceAdminManager(Context context) {
        // apply background thread
        mMsgReceiverThread = new HandlerThread("DeviceAdmin");
        mMsgReceiverThread.start();
        // The application context is kept so the singleton does not hold on to an activity.
        mContext = context.getApplicationContext();
        mServiceInit = WiMDMServiceInit.getInstance(mContext);
        // create a client incoming message handler,bind this handler to the background thread
        Looper looper = mMsgReceiverThread.getLooper();
        mIncomingHandler = new IncomingHandler(looper);
        // create client side Messenger object
        mMessenger = new Messenger(mIncomingHandler);

        init();
    }

    public static DeviceAdminManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DeviceAdminManager(context);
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
            // Message code 1 registers mMessenger with the service and 2 unregisters it; replyTo
            // tells the service where to post replies.
            msg = Message.obtain(null, bindType);
            msg.replyTo = mMessenger;
            mService.send(msg);
        } catch (RemoteException e) {
            if (DEBUG)
                e.printStackTrace();
        }
    }

    /**
     * we could use this method to locked screen of devices ;
     * 
     * @param password
     *            this password used to locked screen
     */
    public void lockScreen(String password) {
        // before use binder service, must check Service bind success or not
        checkServiceBind();
        // This synchronized is must need to ensure test synced mechanism
        // enable correct
        synchronized (mLock) {
            // while binder service has been bound, using method of binder
            // service
            log(false, "lockscreen; checkServiceBind isBind = " + mIsBind);
            // When the service is not bound, the call returns at once and nothing is sent.
            if (mService != null && mIsBind) {
                // register Messenger
                doRegisterOrUnRegister(1);

                try {
                    // send a lock screen request to service

                    Message msg = Message
                            .obtain(null, 300, 0, 0);
                    Bundle bundle = new Bundle();
                    // The password goes in the message data Bundle, not in msg.obj.
                    bundle.putString(PASSWORD, password);
                    msg.setData(bundle);
                    // Request code 300; the matching reply is 301.
                    mService.send(msg);
                    // blocked waiting for result from binder service
                    mLock.await(MSG_LOCK_SCREEN_RESPONSE);
                } catch (RemoteException e) {
                    // The log text names another method, and it prints nothing because log is
                    // called with false.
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
     * device will auto wipe all data ;
     * 
     */
    public void wipeData() {
        // before use binder service, must check Service bind or not
        checkServiceBind();
        // This synchronized is must need to ensure test synced mechanism
        // enable correct
        synchronized (mLock) {
            // while binder service has been bound, using method of binder
            // service
            log(false, "wipeData; checkServiceBind isBind = " + mIsBind);
            // As in lockScreen, nothing is sent if the service is not bound.
            if (mService != null && mIsBind) {
                // register Messenger
                doRegisterOrUnRegister(1);

                try {
                    // send a wipe data request to service
                    Message msg = Message.obtain(null, 310, 0, 0);

                    // Request code 310; the matching reply is 311.
                    mService.send(msg);
                    // blocked waiting for result from binder service
                    mLock.await(MSG_WIPE_DATA_RESPONSE);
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
                // Only 301 and 311 call notifyAll, through getBool; any other message leaves the
                // caller waiting.
                switch (msg.what) {
                    // lock screen reply
                    case 301:
                        getBool(msg);
                        break;
                    // wipe data reply
                    case 311:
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
                // The reply must carry a Bundle in msg.obj; a null obj throws NullPointerException
                // on this handler thread.
                Bundle bundle = (Bundle) msg.obj;
                // A missing key reads as false, the Bundle default.
                result = (boolean) bundle.getBoolean("bundle_service_key");
                // receive the message from service sucessful,release mLock,to let test case continue
                mLock.reply(msg.what);
            }
        }

    }

    /**
     * Logs only when isPrint is true; every call in this class passes false.
     */
    private static void log(boolean isPrint, String info) {
        if (isPrint) {
            Log.d(LOG_TAG, "[" + TAG + "]" + info);
        }
    }

}
