/*
 * Fetches log lines from a remote service over Messenger IPC, filtered by a level and a tag, and
 * hands them back to the caller as a list. getInstance builds one shared instance that starts a
 * "Logcat" HandlerThread, and its IncomingHandler receives replies through mMessenger. getLogInfo
 * refreshes the binding, sends a what-1 message carrying that reply messenger, sends request 510,
 * blocks on mLock until the handler stores the reply and calls reply, then sends a what-2 message.
 * The caller thread and the handler thread share mLogCache, and both touch it only while holding
 * mLock.
 */
package com.valtetro.swpc.wimdmservice.api;

import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_LOGCAT_RESPONSE;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

/** Provide log info
 *
 */
public final class LogcatManager {

    private static final String LOG_TAG = "WiMDM";

    /**
     * Messenger for the remote service, copied from WiMDMServiceInit; requests are sent only while
     * it is non-null and mIsBind is true.
     */
    private Messenger mService;
    private boolean mIsBind = false;

    /**
     * A ReplyLock used only as a monitor object.
     */
    private ReplyLock mLock = new ReplyLock();
    private boolean flag = false;

    private static final String TAG = "LogcatManager";
    private static final boolean DEBUG = true;
    private static final String LOG_LEVEL = "level";
    private static final String LOG_TAGS = "tag";

    private HandlerThread mMsgReceiverThread;
    private IncomingHandler mIncomingHandler;
    private Messenger mMessenger;
    private Looper looper;

    private static LogcatManager sInstance;
    /**
     * Written by the handler thread and read by getLogInfo, both under mLock; each call replaces
     * the list instead of appending to it.
     */
    private ArrayList<String> mLogCache;
    private Context mContext;
    private WiMDMServiceInit mServiceInit;

    /**
     * The thread must be started before getLooper, because getLooper returns null for a thread
     * that is not alive.
     */
    private LogcatManager(Context context){
        mLogCache = new ArrayList<String>();
        mMsgReceiverThread = new HandlerThread("Logcat");
        mMsgReceiverThread.start();
        mContext = context.getApplicationContext();
        mServiceInit = WiMDMServiceInit.getInstance(mContext);
        looper = mMsgReceiverThread.getLooper();
        mIncomingHandler = new IncomingHandler(looper);
        mMessenger = new Messenger(mIncomingHandler);
        init();
    }

    /**
     * Only the first call builds the instance, so the application context of the first caller is
     * kept and later contexts are ignored.
     */
    public static LogcatManager getInstance(Context context) {
        if(sInstance == null) {
            sInstance = new LogcatManager(context);
        }
        return sInstance;
    }

    /**
     * Takes the messenger and bind flag once at construction; each request refreshes them through
     * checkServiceBind.
     */
    private void init() {
        mServiceInit.initWimdmService();
        mService = mServiceInit.getMessenger();
        mIsBind = mServiceInit.isBind();
    }

    private void checkServiceBind(){
        // Refreshes when the messenger is null, the cached flag is still true, or the service is
        // bound again.
        if(null == mService || mIsBind || mServiceInit.isBind()) {
            mService = mServiceInit.getMessenger();
            mIsBind = mServiceInit.isBind();
        }
    }

    /**
     * Carries only the code and replyTo, which tells the service where to send replies; callers
     * reach it only after checking that mService is non-null.
     */
    private void doRegisterOrUnRegister(int bindType) {
        Message msg = null;
        try {
            msg = Message.obtain(null, bindType);
            msg.replyTo = mMessenger;
            mService.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get log info by config value.
     *
     * @param level log level
     * @param tag   log tag
     * @return log info to arraylist
     */
    public ArrayList<String> getLogInfo(String level, String tag) {
        // The bind state is refreshed before the lock is taken.
        checkServiceBind();
        synchronized (mLock) {
            log(true,"getLogInfo; checkServiceBind isBind = " + mIsBind);
            if (mService != null && mIsBind) {
                doRegisterOrUnRegister(1);
                try {
                    Message msg = Message.obtain(null, 510, 0, 0);
                    // Reset before sending, so a request that times out returns an empty list
                    // instead of the earlier result.
                    mLogCache = new ArrayList<String>();
                    Bundle bundle = new Bundle();
                    bundle.putString(LOG_LEVEL, level);
                    bundle.putString(LOG_TAGS, tag);
                    // Level and tag travel in the message data, not in obj.
                    msg.setData(bundle);
                    mService.send(msg);
                    // Waits until code 511 arrives, at most ReplyLock.REPLY_TIMEOUT.
                    mLock.await(MSG_LOGCAT_RESPONSE);
                } catch (RemoteException e) {
                    log(false, "getInstallByPolicy() couldn't connect" + e.getMessage());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
                // Placed after the try, so the what-2 message is sent even after a failed send or
                // an interrupt.
                doRegisterOrUnRegister(2);
            }

        }
        log(false, "getLogInfo, mLogCache = " + mLogCache);
        // Returns the list object as received; if the service is unbound or the call fails, the
        // previous result, or an empty list, is returned.
        return mLogCache;
    }

    /**
     * Prints only when isPrint is true, so calls passing false log nothing.
     */
    private static void log (boolean isPrint, String msg){
        if (isPrint) {
            Log.d(LOG_TAG, "[" + TAG +"]" + msg);
        }
    }

    private class IncomingHandler extends Handler {
        public IncomingHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only code 511 leads to reply; any other message is passed to Handler and leaves the
            // caller waiting.
            synchronized (mLock) {
                switch (msg.what) {
                    case 511:
                        getArrayList(msg);
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        }

        /**
         * The handler already holds mLock, so taking it again here is a reentrant lock.
         * getStringArrayList gives null when the key is absent, and that null is what getLogInfo
         * returns.
         */
        private void getArrayList(Message msg) {
            synchronized (mLock) {
                Bundle bundle = (Bundle) msg.obj;
                mLogCache = bundle.getStringArrayList("bundle_service_key");
                log(false, "mLogcache = " + mLogCache);
                mLock.reply(msg.what);

            }
        }
    }
}
