package com.valtetro.swpc.wimdmservice.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * the class is using to get installer info from service side 
 * 
 *
 */
public final class InstallerManager {
    /**
     * Tag used as a prefix inside the log text.
     */
    private static final String TAG = "InstallerManager";
    private static final boolean DEBUG = true;

    // use this thread to handle background operations
    private HandlerThread mMsgReceiverThread;

    /**
     * Lazily created singleton; getInstance is not synchronized.
     */
    private static InstallerManager sInstance;
    // current service in bind state. with binder service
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
     * Package name to uri map from the last 101 reply; null until then, or when the reply carries
     * no list.
     */
    private Map<String, String> mMap = null;
    // the Context of the current process
    private Context mContext;
    private WiMDMServiceInit mServiceInit;

    // this constructor is private which can not be instantiated outside of the
    // class
    private InstallerManager(Context context) {

        mMsgReceiverThread = new HandlerThread("Install");
        mMsgReceiverThread.start();
        // create a client incoming message handler
        Looper looper = mMsgReceiverThread.getLooper();
        mIncomingHandler = new IncomingHandler(looper);
        // create client side Messenger object
        mMessenger = new Messenger(mIncomingHandler);

        // The application context is kept so the singleton does not hold an activity.
        mContext = context.getApplicationContext();

        mServiceInit = WiMDMServiceInit.getInstance(mContext);

        init();
    }

    public static InstallerManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new InstallerManager(context);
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
            // Message code 1 registers and 2 unregisters the reply Messenger.
            msg = Message.obtain(null, bindType);
            msg.replyTo = mMessenger;
            mService.send(msg);
        } catch (RemoteException e) {
            if (DEBUG)
                e.printStackTrace();
        }
    }

    /**
     * send a messager to service to get all installer
     * 
     * @return Map<String, String> installer from service side
     */
    public Map<String, String> getInstallByPolicy() {
        // Request code 100, answered by 101; when not bound, the previous map is returned
        // unchanged.
        sendMessage(100);
        return mMap;
    }

    /**
     * send a messager to service to get installer by packagename
     * 
     * @return true if it exists or false if not
     */
    public boolean enableApplication(String packageName) {
        // Requests the full list again on every call; a null or empty map gives false.
        sendMessage(100);
        if (mMap == null || mMap.size() == 0)
            return false;
        return mMap.containsKey(packageName);
    }

    /**
     * send a messager to service to get installer depend on type
     * 
     * @param type
     *            : request message type
     */
    private void sendMessage(int type) {
        // before use binder service, must check Service bind or not
        checkServiceBind();

        log(false, "checkServiceBind isBind = " + mIsBind);
        // This synchronized is must need to ensure test synced mechanism
        // enable correct
        synchronized (mLock) {
            // while binder service has been bound, using method of binder
            // service
            if (mService != null && mIsBind) {
                // register Messenger
                doRegisterOrUnRegister(1);
                // Waits at most REPLY_TIMEOUT inside mLock; the handler takes mLock to fill mMap and
                // notify.
                try {
                    // send the request message to service
                    Message msg = Message.obtain(null, type, 0, 0);
                    mMap = null;

                    mService.send(msg);
                    // blocked waiting for result from binder service
                    mLock.await(type + 1);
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
     * the class is client side incoming handler to handle receive message from service side
     * 
     */
    private class IncomingHandler extends Handler {

        public IncomingHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // This synchronized is must need to ensure test synced mechanism enable correct
            synchronized (mLock) {

                switch (msg.what) {
                // install by policy reply
                case 101:
                    // Requires a Bundle in msg.obj.
                    Bundle bundle = (Bundle) msg.obj;
                    List<String> list = bundle
                            .getStringArrayList("bundle_service_key");
                    if (list == null) {
                        mMap = null;
                    } else {
                        // LinkedHashMap keeps the order of the service's list; a repeated package
                        // name keeps its first position, but its value is replaced by the later
                        // one.
                        mMap = new LinkedHashMap<String, String>();
                        for (String str : list) {
                            // Each entry is split on the literal separator, key first. For example
                            // "a.b:packageName;uri:x" gives key a.b and value x. An entry without
                            // the separator throws ArrayIndexOutOfBoundsException at array[1].
                            String[] array = str.split(":packageName;uri:", -1);
                            mMap.put(array[0], array[1]);
                        }
                    }
                    break;

                default: {
                    super.handleMessage(msg);
                    break;
                }

                }
                // receive the message from service sucessful,release
                // lock,to let test case continue
                mLock.reply(msg.what);
            }
        }

    }

    private static void log(boolean isPrint, String info) {
        if (isPrint) {
            Thread current = Thread.currentThread();
            long tid = current.getId();
            // Index 3 in the stack skips getStackTrace, log and the log caller's frames to name
            // the method that called the logger's caller; it prints only when isPrint is true, and
            // every call passes false.
            String methodName = current.getStackTrace()[3].getMethodName();
            info = "[ tid : " + tid + "] [ method : " + methodName + "] " + info;
            Log.d("WiMDM", "[" + TAG + "]" + info);
        }
    }

}
