/*
 * Runs system image and app updates through a remote service, and asks whether each kind of update
 * is supported and what battery level an image update needs. getInstance builds one shared
 * instance with an "OTA_update" HandlerThread, and init also registers a battery receiver that
 * keeps mCurrentBatLevel current. Each query sends a request code and waits on mLock until the
 * IncomingHandler stores the matching reply in one of five fields, then returns that field.
 * updateImage makes two round trips: it first gets the threshold through getImgUpdateBatLevel,
 * then sends request 130 only if the current level is above it. Every request is bracketed by a
 * what-1 message before it and a what-2 message after it.
 */
package com.valtetro.swpc.wimdmservice.api;

import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_APP_UPDATE_ENABLE_RESPONSE;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_IMG_UPDATE_BATTER_LEVEL_RESPONSE;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_IMG_UPDATE_ENABLE_RESPONSE;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_UPDATE_APP_RESPONSE;
import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_UPDATE_IMG_RESPONSE;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * Handles OTA update.
 */

public class OTAUpdateManager {
    private static final String TAG = "OTAUpdateManager";
    private static final boolean DEBUG = true;
    private Messenger mService;
    private boolean mIsBind = false;
    /**
     * Set by reply 137; because supportImgUpdate never resets it, a timed-out or unbound call
     * returns the last value.
     */
    private boolean mEnableSystemUpdate;
    /**
     * Set by reply 135 and, like mEnableSystemUpdate, kept across calls that get no reply.
     */
    private boolean mEnableAppUpdate;
    /**
     * Set by reply 131 and reset to false at the start of each updateImage.
     */
    private boolean mImgUpdateSuccess;
    /**
     * Set by reply 133 and reset to false before each request 132 is sent.
     */
    private boolean mAppUpdateSuccess;
    private Context mContext;
    /**
     * Shared by the caller and the handler thread; all five result fields are written under it.
     */
    private ReplyLock mLock = new ReplyLock();
    /**
     * Raw "level" extra from the latest battery broadcast, and 0 until the first one arrives.
     */
    private int mCurrentBatLevel;
    private HandlerThread mMsgReceiverThread;
    private IncomingHandler mIncomingHandler;
    private Messenger mMessenger;
    /**
     * Threshold from reply 139, and 0 until that reply has come.
     */
    private int mImgUpdateBatLevel;
    private static OTAUpdateManager mInstance;
    private WiMDMServiceInit mServiceInit;

    /**
     * The constructor is public, so calling it directly creates another instance with its own
     * thread and battery receiver, besides the one that getInstance shares.
     */
    public OTAUpdateManager(Context context) {
        mContext = context.getApplicationContext();
        mMsgReceiverThread = new HandlerThread("OTA_update");
        mMsgReceiverThread.start();
        Looper looper = mMsgReceiverThread.getLooper();
        mIncomingHandler = new IncomingHandler(looper);
        mMessenger = new Messenger(mIncomingHandler);
        mServiceInit = WiMDMServiceInit.getInstance(mContext);
        init();
    }

    public static OTAUpdateManager getInstance(Context context){
        if (mInstance == null) {
            mInstance = new OTAUpdateManager(context);
        }
        return mInstance;
    }

    private void init() {
        mServiceInit.initWimdmService();
        mService = mServiceInit.getMessenger();
        mIsBind = mServiceInit.isBind();
        // Registered at construction so that a battery level is on hand before updateImage
        // compares it.
        mContext.registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    private void checkServiceBind(){
        // The state is refreshed when the messenger is null, the cached flag is true, or the
        // service is bound again.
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

    /**
     * Runs on the main thread and writes mCurrentBatLevel without taking mLock; the level defaults
     * to 0 when the extra is missing.
     */
    private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                mCurrentBatLevel = intent.getIntExtra("level", 0);
            }
        }
    };

    /**
     * Update system image with older version to newer.
     *
     * @return true means update system successfully,false means not.
     */
    public boolean updateImage() {
        // The threshold is fetched on every call. For example, level 50 with threshold 20 goes on,
        // while 20 against 20 returns false. When the service is unbound the threshold keeps its
        // last value, which is 0 at first, so any level above 0 passes.
        if (mCurrentBatLevel > getImgUpdateBatLevel()) {
            // Reset before the request, so a missing reply leaves false.
            mImgUpdateSuccess = false;
            checkServiceBind();
            log(false,"checkServiceBind isBind = " + mIsBind);
            synchronized (mLock) {
                if (mService != null && mIsBind) {
                    doRegisterOrUnRegister(1);
                    try {
                        // Request 130 carries no payload.
                        Message msg = Message.obtain(null, 130, 0, 0);
                        mService.send(msg);
                        // Waits at most REPLY_TIMEOUT for reply 131 alone, even though
                        // every message calls notifyAll.
                        mLock.await(MSG_UPDATE_IMG_RESPONSE);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                    }
                    doRegisterOrUnRegister(2);
                }
            }
            // When unbound, or no reply came, this is false.
            return mImgUpdateSuccess;
        }
        // Reached when the battery is not above the threshold, and then nothing is sent to the
        // service.
        return false;
    }

    /**
     * Update application with older version to newer.
     *
     * @param apkUri   appllication uri path
     * @return return the result of installed app,true means success, or false.
     */
    public boolean updateApplication(Uri apkUri) {
        // Unlike the support queries, this returns false when the service is unbound instead of a
        // cached value.
        checkServiceBind();
        log(false,"checkServiceBind isBind = " + mIsBind);
        synchronized (mLock) {
            if (mService != null && mIsBind) {
                doRegisterOrUnRegister(1);
                try {
                    Message msg = Message.obtain(null, 132, 0, 0);
                    Bundle bundle = new Bundle();
                    // Only the path part of the Uri is sent; apkUri must be non-null once the
                    // service is bound.
                    bundle.putString("app_uri", apkUri.getPath());
                    msg.obj = bundle;
                    // Reset inside the lock right before sending, so only reply 133 can set it to
                    // true.
                    mAppUpdateSuccess = false;
                    mService.send(msg);
                    mLock.await(MSG_UPDATE_APP_RESPONSE);
                } catch (RemoteException e) {
                    log(false,"getInstallByPolicy() couldn't connect" + e.getMessage());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
                doRegisterOrUnRegister(2);
                // The result is read before the lock is released, so a later call cannot overwrite
                // it first.
                return mAppUpdateSuccess;
            }
        }
        return false;
    }

    /**
     * Check support system update or not.
     * @return true if support system update.
     */
    public boolean supportImgUpdate(){
        // Request 136 waits for reply 137. There is no reset beforehand, so a timeout returns the
        // earlier answer, or false if none has come.
        checkServiceBind();
        log(true,"checkServiceBind isBind = " + mIsBind);
        synchronized (mLock){
            if (mService !=null && mIsBind){
                doRegisterOrUnRegister(1);
                try {
                    log(true,"send request: MSG_IMG_UPDATE_ENABLE_REQUEST");
                    Message msg = Message.obtain(null, 136, 0, 0);
                    mService.send(msg);
                    mLock.await(MSG_IMG_UPDATE_ENABLE_RESPONSE);
                }catch (RemoteException e){
                    log(false,"getInstallByPolicy() couldn't connect" + e.getMessage());
                }catch (InterruptedException e){
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
                doRegisterOrUnRegister(2);
            }
        }
        log(true,"exit supportImgUpdate");
        return mEnableSystemUpdate;
    }

    /**
     * Check support app update or not.
     * @return true if support app update.
     */
    public boolean supportAppUpdate(){
        // Request 134 waits for reply 135, with the same caching as supportImgUpdate.
        checkServiceBind();
        log(true,"checkServiceBind isBind = " + mIsBind);
        synchronized (mLock){
            if (mService !=null && mIsBind){
                doRegisterOrUnRegister(1);
                try {
                    log(true,"send request: MSG_APP_UPDATE_ENABLE_REQUEST");
                    Message msg = Message.obtain(null, 134, 0, 0);
                    mService.send(msg);
                    mLock.await(MSG_APP_UPDATE_ENABLE_RESPONSE);
                }catch (RemoteException e){
                    log(false,"getInstallByPolicy() couldn't connect" + e.getMessage());
                }catch (InterruptedException e){
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
                doRegisterOrUnRegister(2);
            }
        }
        return mEnableAppUpdate;
    }

    /**Get Img update limited battery level.
     * @return battery level,if current battery level is low then Img update limited,can not update img.
     */
    public int getImgUpdateBatLevel(){
        // Request 138 waits for reply 139. updateImage calls this before taking mLock, so the two
        // locked sections run one after the other, not nested.
        checkServiceBind();
        log(true,"checkServiceBind isBind = " + mIsBind);
        synchronized (mLock){
            if (mService != null && mIsBind){
                doRegisterOrUnRegister(1);
                try {
                    log(true,"send request: MSG_IMG_UPDATE_BATTER_LEVEL_REQUEST");
                    Message msg = Message.obtain(null, 138, 0, 0);
                    mService.send(msg);
                    mLock.await(MSG_IMG_UPDATE_BATTER_LEVEL_RESPONSE);
                }catch (RemoteException e){
                    log(false,"getInstallByPolicy() couldn't connect" + e.getMessage());
                }catch (InterruptedException e){
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
                doRegisterOrUnRegister(2);
            }
        }
    return mImgUpdateBatLevel;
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
                    // Each case casts msg.obj to a Bundle and reads "bundle_service_key" as the
                    // type that the matching field needs.
                    case 131:
                        Bundle bundle = (Bundle)msg.obj;
                        mImgUpdateSuccess = bundle.getBoolean("bundle_service_key");
                        break;
                    case 133:
                        Bundle appBundle = (Bundle) msg.obj;
                        mAppUpdateSuccess = appBundle.getBoolean("bundle_service_key");
                        log(true,"mAppUpdateSuccess:"+mAppUpdateSuccess);
                        break;
                    case 137:
                        Bundle enableImgBundle = (Bundle)msg.obj;
                        mEnableSystemUpdate = enableImgBundle.getBoolean("bundle_service_key");
                        break;
                    case 139:
                        Bundle batLevelANDEnableAppUpdate = (Bundle)msg.obj;
                        // Unlike the other replies, this value is read as an int.
                        mImgUpdateBatLevel = batLevelANDEnableAppUpdate.getInt("bundle_service_key");
                        break;
                    case 135:
                        Bundle appUpdateEnable = (Bundle)msg.obj;
                        mEnableAppUpdate = appUpdateEnable.getBoolean("bundle_service_key");
                        break;
                    // Unknown codes are passed to Handler, but the reply call after the switch
                    // still runs for them.
                    default:
                        super.handleMessage(msg);
                        break;
                }
                // notifyAll runs for every message, so whichever single request is waiting resumes
                // after its own reply.
                mLock.reply(msg.what);
            }
        }
    }
}
