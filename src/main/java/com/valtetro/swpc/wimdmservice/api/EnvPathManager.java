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

/**
 * the class is using to get environment path info from service side
 * 
 */
public final class EnvPathManager {
    /**
     * Tag used as a prefix inside the log text.
     */
    private static final String TAG = "EnvPathManager";

    private static final boolean DEBUG = true;
    private static final String LOG_TAG = "WiMDM";

    // use this thread to handle background operations
    private HandlerThread mMsgReceiverThread;
    // singleton instance
    private static EnvPathManager sInstance;
    // current service in bind state.
    private boolean mIsBind = false;

    // client side Messenger object
    private Messenger mMessenger;
    // client side incoming handler object
    private IncomingHandler mIncomingHandler;
    // service side Messenger object
    private Messenger mService;
    // the Context of the current process
    private Context mContext;
    // use to synchronize and wait for the reply message from service side
    private ReplyLock mLock = new ReplyLock();
    /**
     * path and result hold the last reply and are overwritten by each request; they are read after
     * sendMessage returns, outside the lock, so concurrent callers can see each other's values.
     */
    private String path = "";
    private boolean result = false;
    // Initialize binding binder service object
    private WiMDMServiceInit mServiceInit;

    // this constructor is private which can not be instantiated outside of the class
    private EnvPathManager(Context context) {
        // Nothing is printed, since isPrint is false.
        log(false, "new EnvPathManager");
        mMsgReceiverThread = new HandlerThread("EnvPath");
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

    /**
     * get the instance of EnvPathManager
     * 
     * @param context
     * @return EnvPathManager singleton instance
     */
    public static EnvPathManager getInstance(Context context) {
        log(false, "getInstance......");
        if (sInstance == null) {
            sInstance = new EnvPathManager(context);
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
        // Message code 1 registers and 2 unregisters the reply Messenger with the service.
        Message msg;
        try {
            msg = Message.obtain(null, bindType);
            msg.replyTo = mMessenger;
            mService.send(msg);
        } catch (RemoteException e) {
            if (DEBUG)
                e.printStackTrace();
        }
    }

    /**
     * get the App path from service side to the caller,
     * 
     * @return path from service side
     */
    public String getAppPath() {
        log(false, "enter getAppPath method");
        // If the service is not bound, no request is sent and the previous path is returned, which
        // starts as the empty string.
        sendMessage(200);
        return path;
    }
    /**
     * get the getBasicmaterialsPath from service side to the caller,
     * 
     * @return path from service side 
     */
    public String getBasicmaterialsPath() {
        sendMessage(210);
        return path;
    }
    
    /**
     *  get the getGeneralMaterialsPath from service side to the caller,
     * 
     * @return path from service side 
     */
    public String getGeneralMaterialsPath() {
        sendMessage(220);
        return path;
    }
    
    /**
     *  get the getHomeworkPath from service side to the caller,
     * 
     * @return path from service side 
     */
    public String getHomeworkPath() {
        sendMessage(230);
        return path;
    }
    
    /**
     *  get the getExampath from service side to the caller,
     * 
     * @return path from service side 
     */
    public String getExampath() {
        sendMessage(240);
        return path;
    }

    /**
     * get the OTAImagePath from service side to the caller,
     * 
     * @return path from service side
     */
    public String getOTAImagePath() {
        sendMessage(250);
        return path;
    }
    
    /**
     * get the getConfigPath from service side to the caller,
     * 
     * @return path from service side
     */
    public String getConfigPath() {
        sendMessage(260);
        return path;
    }

    /**
     * get the getSignaturePath from service side to the caller,
     * 
     * @return path from service side
     */
    public String getSignaturePath() {
        sendMessage(290);
        return path;
    }

    /**
     * get the support to OTA service side to the caller,
     * 
     * @return result to know whether support to OTA
     */
    public boolean supportOTA() {

        // When not bound, the previous result is returned, which starts as false.
        sendMessage(270);

        return result;
    }
    /**
     *  get whether  support to HAMI service side to the caller,
     * 
     * @return result : know whether support to HAMI service side to the caller
     */
    public boolean supportHami() {

        sendMessage(280);

        return result;
    }

    /**
     * this method is using to send message from the caller to the service side
     * 
     * @param request Message type will be send to the service side
     */
    private void sendMessage(int request) {
        // Each request code is answered by the code plus one, for example 200 is answered by 201
        // and 290 by 291.
        log(false, "enter sendMessage method");
        checkServiceBind();
        // This synchronized is must need to ensure test synced mechanism enable correct
        synchronized (mLock) {
            // while binder service has been bound, using method of binder service
            if (mService != null && mIsBind) {
                // register Messenger
                doRegisterOrUnRegister(1);
                try {
                    // send a messager to service type of request
                    log(false, "enter mlock method:" + request);
                    path = "";
                    result = false;
                    Message msg = Message.obtain(null, request, 0, 0);
                    // Waits at most REPLY_TIMEOUT while holding mLock; the handler takes the same lock
                    // to store the value and notify.
                    mService.send(msg);
                    //  wait for reply binder service
                    mLock.await(request + 1);
                } catch (RemoteException e) {
                    if (DEBUG)
                        e.printStackTrace();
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
     *  private class IncomingHandler extends Handler
     * 
     * used to handle message from service
     */
    private class IncomingHandler extends Handler {

        public IncomingHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // String replies go to getStr and the 271 and 281 replies to getBool; both notify
            // under mLock.
            switch (msg.what) {
            case 201:
                log(false, "handleMessage app path ");
                getStr(msg);
                break;
            case 211:
                log(false, "handleMessage basic path ");
                getStr(msg);
                break;
            case 221:
                log(false, "handleMessage general path ");
                getStr(msg);
                break;
            case 231:
                log(false, "handleMessage homework path ");
                getStr(msg);
                break;
            case 241:
                log(false, "handleMessage exam path ");
                getStr(msg);
                break;
            case 251:
                log(false, "handleMessage ota image path ");
                getStr(msg);
                break;
            case 261:
                log(false, "handleMessage config path ");
                getStr(msg);
                break;
            case 271:
                log(false, "handleMessage support ota path ");
                getBool(msg);
                break;
            case 281:
                log(false, "handleMessage support hami path ");
                getBool(msg);
                break;
            case 291:
                log(false, "handleMessage signature path ");
                getStr(msg);
                break;

            // An unknown message also wakes the waiting caller, so path or result then still holds
            // the empty value set before the request, and the caller waits on.
            default:
                // receive message succeed,release lock
                synchronized (mLock) {
                    mLock.reply(msg.what);
                }
                super.handleMessage(msg);
                break;
            }

        }
        /**
         * getStr 
         * @param msg reply message holding the path
         */
        
        private void getStr(Message msg) {
            synchronized (mLock) {
                // Requires a Bundle in msg.obj; a missing key leaves path null.
                Bundle bundle = (Bundle) msg.obj;
                path = (String) bundle.getString("bundle_service_key");
                mLock.reply(msg.what);
            }
        }
        /**
         * getBool
         * @param msg reply message holding the boolean result
         */
        private void getBool(Message msg) {
            synchronized (mLock) {
                Bundle bundle = (Bundle) msg.obj;
                result = (boolean) bundle.getBoolean("bundle_service_key");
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
