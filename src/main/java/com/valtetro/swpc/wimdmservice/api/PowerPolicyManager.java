/*
 * Lets an activity ask the service for power mode names and set a power mode, then changes that
 * activity's window brightness from the reply. Each public call goes through sendMessage. Holding
 * mLock, it registers a reply Messenger with the service, sends the request, waits for the
 * response and unregisters. Replies arrive on a separate HandlerThread, where IncomingHandler
 * stores the returned string list in mList and signals mLock, and the public methods then read
 * mList. The service Messenger and bind state come from the WiMDMServiceInit singleton and are
 * fetched again before each request.
 */
package com.valtetro.swpc.wimdmservice.api;

import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.BUNDLE_POWER_MODE_KEY;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.BUNDLE_SERVICE_KEY;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_POWER_MODE_REQUEST;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_POWER_MODE_RESPONSE;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_REGISTER_CLIENT;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_UNREGISTER_CLIENT;

import android.app.Activity;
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
import android.view.Window;
import android.view.WindowManager;

import java.util.List;

public final class PowerPolicyManager {

    private static final boolean          DEBUG                  = true;
    private static final String           TAG                    = "PowerManager";
    /**
     * Divisor that turns the service's integer brightness into the window's fraction, so 255 gives
     * 1.0.
     */
    private static final float            GBR_MAX_VALUE          = 255f;

    /**
     * Used only as a monitor: sendMessage waits on it and the reply handler
     * notifies it.
     */
    private ReplyLock                     mLock                  = new ReplyLock();

    /**
     * Replies are handled on this thread, not the caller's, so the handler can end a wait while
     * the calling thread is blocked in sendMessage.
     */
    private HandlerThread                 mMsgReceiverThread     = new HandlerThread("powerManager");
    private IncomingHandler               mIncomingHandler;
    private Messenger                     mMessenger;
    private Messenger                     mService;
    private boolean                       mIsBind                = false;
    /**
     * Written by the handler thread and read by the public methods after the wait; null means no
     * response list was stored.
     */
    private List<String>                  mList;
    private Activity                      mActivity;
    private Context                       mContext;
    private WiMDMServiceInit              mServiceInit;

    private static PowerPolicyManager     sInstance;

    private PowerPolicyManager(Activity activity) {
        // The thread must be running before getLooper is called, or there is no looper to build
        // the handler on.
        mMsgReceiverThread.start();
        Looper looper = mMsgReceiverThread.getLooper();
        mIncomingHandler = new IncomingHandler(looper);
        mMessenger = new Messenger(mIncomingHandler);
        mActivity = activity;
        // Only the application context is kept for the service connection, so it outlives the
        // activity passed here.
        mContext = mActivity.getApplicationContext();
        mServiceInit = WiMDMServiceInit.getInstance(mContext);
        init();
    }

    /**
     * Not synchronized; the activity passed last is the one whose window setPowerMode changes.
     */
    public static PowerPolicyManager getInstance(Activity activity) {
        if (sInstance == null) {
            sInstance = new PowerPolicyManager(activity);
        }
        // Only the first call's activity supplies the context; later calls just change the target
        // window.
        sInstance.mActivity = activity;
        return sInstance;
    }

    private void init() {

        // The bind completes asynchronously, so mService may still be null here; checkServiceBind
        // fetches it again before each send.
        mServiceInit.initWimdmService();
        mService = mServiceInit.getMessenger();
        mIsBind = mServiceInit.isBind();
    }

    private void checkServiceBind() {

        // Refreshes when no messenger is cached or when the cached state says bound; a cached
        // unbound state with a non-null messenger is refreshed once the service is bound again.
        if (mService == null || mIsBind || mServiceInit.isBind()) {
            mService = mServiceInit.getMessenger();
            mIsBind = mServiceInit.isBind();
        }
    }

    private class IncomingHandler extends Handler {

        public IncomingHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            // Shares the monitor with sendMessage, so a reply is stored and signalled only once
            // the sender has released it inside mLock.await or left its synchronized block.
            synchronized (mLock) {
                switch (msg.what) {
                case MSG_POWER_MODE_RESPONSE:
                    Bundle bundle = (Bundle) msg.obj;
                    // The response Bundle carries the list under BUNDLE_SERVICE_KEY; a Bundle
                    // without that key gives null.
                    mList = bundle.getStringArrayList(BUNDLE_SERVICE_KEY);
                    break;

                default:
                    super.handleMessage(msg);
                    break;
                }
                // Every message is recorded, register acknowledgements too, but only the power mode
                // response ends the sender's wait.
                mLock.reply(msg.what);
            }
        }
    }

    /**
     * Get supprot powerModel name.
     *
     * @return List<String> name of PowerModelName.
     */
    public List<String> getPowerModeName() {

        // Clears the previous answer, so a request that gets no reply returns null instead of the
        // last list; an empty list is left in place and returned as it is.
        if (mList != null && !mList.isEmpty()) {
            mList = null;
        }
        // When the service is not bound, sendMessage sends nothing and this returns whatever mList
        // now holds.
        sendMessage(MSG_POWER_MODE_REQUEST, null);
        return mList;
    }

    /**
     * Set PowerModel for this device.
     *
     * @param mode
     *        name of powerModel
     */
    public void setPowerMode(String mode) {

        // A null or empty mode sends nothing and leaves the brightness unchanged.
        if (!TextUtils.isEmpty(mode)) {
            if (mList != null && !mList.isEmpty()) {
                mList = null;
            }
            sendMessage(MSG_POWER_MODE_REQUEST, mode);
            // Only a one-entry reply is read as a brightness, so "128" becomes 128 / 255 ≈ 0.502
            // on the window; a non-numeric entry makes Integer.valueOf throw
            // NumberFormatException.
            if (mList != null && mList.size() == 1) {
                String brigh = mList.get(0);
                effectScreenBrightness(Integer.valueOf(brigh));
            }
        }
    }

    private void effectScreenBrightness(int paramInt) {

        // This is the window of the activity from the latest getInstance call, and only that
        // window gets the new brightness.
        Window localWindow = mActivity.getWindow();
        WindowManager.LayoutParams localLayoutParams = localWindow.getAttributes();
        log(DEBUG, "mActivty = " + mActivity + "   paramInt = " + paramInt
                        + "   params.screenBrightness" + localLayoutParams.screenBrightness);
        localLayoutParams.screenBrightness = paramInt / GBR_MAX_VALUE;
        localWindow.setAttributes(localLayoutParams);
    }

    private void sendMessage(int what, String mode) {

        checkServiceBind();
        // DEBUG is true, so !DEBUG is false and this line never prints.
        log(!DEBUG, "checkServiceBind isBind = " + mIsBind);
        synchronized (mLock) {
            if (mService != null && mIsBind) {
                // Registering gives the service mMessenger as replyTo, so the response reaches
                // IncomingHandler; the unregister below also runs after a failed send.
                doRegisterOrUnRegister(MSG_REGISTER_CLIENT);
                try {
                    // arg1 and arg2 are 0; the request type travels in what and the mode in the
                    // Bundle.
                    Message msg = Message.obtain(null, what, 0, 0);

                    // A Bundle is Parcelable, which msg.obj must be when a Messenger crosses
                    // processes; for a name query the mode key maps to null.
                    Bundle data = new Bundle();
                    data.putString(BUNDLE_POWER_MODE_KEY, mode);
                    msg.obj = data;
                    mService.send(msg);
                    // Waits at most ReplyLock.REPLY_TIMEOUT for the power mode response.
                    mLock.await(MSG_POWER_MODE_RESPONSE);
                } catch (RemoteException e) {
                    log(DEBUG, "setPowerMode couldn't connect" + e.getMessage());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
                doRegisterOrUnRegister(MSG_UNREGISTER_CLIENT);
            }
        }
    }

    /**
     * Register or Unregister message.
     *
     * @param bindType
     *        the action of message
     */
    private void doRegisterOrUnRegister(int bindType) {

        try {
            Message register = Message.obtain(null, bindType);
            register.replyTo = mMessenger;
            mService.send(register);
        } catch (RemoteException e) {
            // A failed register or unregister is only printed, and sendMessage carries on with its
            // send.
            e.printStackTrace();
        }
    }

    private static void log(boolean isPrint, String info) {

        // Tags the line with the thread id and the method name from the fourth stack frame.
        if (isPrint) {
            Thread thread = Thread.currentThread();
            long tid = thread.getId();
            String mettodName = thread.getStackTrace()[3].getMethodName();
            info = "[ tid : " + tid + "] " + "[ method : " + mettodName + "] " + info;
            Log.d("WiMDM", "[" + TAG + "]" + info);
        }

    }

}
