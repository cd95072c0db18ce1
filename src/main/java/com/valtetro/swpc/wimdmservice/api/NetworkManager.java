/*
 * Queries and changes Wi-Fi network settings through a remote service, blocking each call until
 * the service answers. getInstance builds one shared instance with a "network" HandlerThread whose
 * IncomingHandler stores the replies. getAllSSID, getPolicySSID, getEnableSSID, setWifi and
 * addNetwork each call sendMessage, which sends a request code plus a single "network_ssid" string
 * and waits for code type + 1. The handler writes mList or mStatus under mLock and calls reply,
 * and the public method then returns the shared field it was waiting on.
 */
package com.valtetro.swpc.wimdmservice.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

public final class NetworkManager {
    private static final String TAG = "NetworkManager";
    private static final boolean DEBUG = true;
    private Messenger mService;
    private boolean mIsBind = false;

    /**
     * Guards mList and mStatus; the caller and the handler thread both synchronize on it.
     */
    private ReplyLock mLock = new ReplyLock();
    /**
     * Result of the latest setWifi reply.
     */
    private boolean mStatus = false;
    /**
     * Latest list reply; it stays null until reply 141 arrives and is cleared before every
     * request.
     */
    private List<String> mList;

    private HandlerThread mMsgReceiverThread;
    private IncomingHandler mIncomingHandler;
    private Messenger mMessenger;
    private static NetworkManager sInstance;

    private WiMDMServiceInit mServiceInit;
    /**
     * The thread is started before getLooper so that a looper exists for the handler. Unlike the
     * other managers, the context is passed to WiMDMServiceInit as given.
     */
    private NetworkManager(Context context){
        mMsgReceiverThread = new HandlerThread("network");
        mMsgReceiverThread.start();
        Looper looper = mMsgReceiverThread.getLooper();
        mIncomingHandler = new IncomingHandler(looper);
        mMessenger = new Messenger(mIncomingHandler);
        mServiceInit = WiMDMServiceInit.getInstance(context);
        init();
    }

    public static NetworkManager getInstance (Context context) {
        if (sInstance == null) {
            sInstance = new NetworkManager(context);
        }
        return sInstance;
    }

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

    /** Get all available ssid
     * @return available ssid list
     */
    public List<String> getAllSSID() {
        // The three list getters differ only in the string sent with code 140.
        sendMessage(140, "all");
        // Null when the wait ended without reply 141; when the service is unbound, mList is not
        // reset, so the previous list is returned.
        return mList;
    }

    /** Get available ssid by policy
     * @return policy ssid list
     */
    public List<String> getPolicySSID() {
        sendMessage(140, "policy");
        return mList;
    }

    /** Get enable ssid
     * @return enable ssid
     */
    public List<String> getEnableSSID(){
        sendMessage(140, "enable");
        return mList;
    }

    /**
     * Set selected ssid to wifi setting
     *
     * @param ssid ssid to set
     * @return true if set wifi successfully
     */
    public boolean setWifi(String ssid) {
        // A null or empty ssid returns false without contacting the service.
        if (TextUtils.isEmpty(ssid)) {
            return false;
        } else {
            // Cleared first, so an earlier true cannot leak into this call's result.
            mStatus = false;
            sendMessage(142, ssid);
        }
        // If unbound, or no reply came, this is false.
        return mStatus;
    }

    /**
     * Add network
     */
    public void addNetwork() {
        // Sends a null string; reply 145 carries nothing that is stored, so it only ends the wait.
        sendMessage(144, null);
    }

    /**
     * Each reply code is the request code plus one: 140 waits for 141, 142 for 143 and 144 for
     * 145.
     */
    private void sendMessage(int type, String mode) {
        checkServiceBind();
        log(false,"checkServiceBind isBind = " + mIsBind);
        synchronized (mLock) {
            if (mService != null && mIsBind) {
                doRegisterOrUnRegister(1);
                try {
                    Message msg = Message.obtain(null, type, 0, 0);
                    Bundle bundle = new Bundle();
                    bundle.putString("network_ssid", mode);
                    msg.obj = bundle;
                    // Cleared for every request type, including setWifi and addNetwork, so those
                    // calls also drop the last list.
                    mList = null;
                    mService.send(msg);
                    // Waits at most REPLY_TIMEOUT; wait() releases mLock so the handler thread can
                    // store the reply first.
                    mLock.await(type + 1);
                } catch (RemoteException e) {
                    log(true, "network couldn't connect" + e.getMessage());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
                // Sent whether the request succeeded or not, because it comes after the try.
                doRegisterOrUnRegister(2);
            }
        }
    }

    /**
     * Prints only when isPrint is true, prefixing the thread id and a method name taken from the
     * current stack.
     */
    private static void log (boolean isPrint, String info){
        if (isPrint) {
            Thread t = Thread.currentThread();
            long id = t.getId();
            String method = t.getStackTrace()[3].getMethodName();
            info = "[ tid : "+id+"] [ method : "+method+"] "+info;
            Log.d("WiMDM", "[" + TAG +"]" + info);
        }
    }

    private class IncomingHandler extends Handler {
        public IncomingHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            synchronized (mLock) {
                switch (msg.what) {
                    case 141:
                        Bundle bundle = (Bundle)msg.obj;
                        mList = bundle.getStringArrayList("bundle_service_key");
                        break;
                    case 143:
                        Bundle getBundle = (Bundle)msg.obj;
                        mStatus = getBundle.getBoolean("bundle_service_key");
                        break;
                    // No payload is read; the case only keeps the message from being passed to
                    // Handler.
                    case 145:
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
                // Every message, including ones it does not recognise, is recorded, but only the
                // reply to the request ends the wait.
                mLock.reply(msg.what);
            }
        }
    }
}
