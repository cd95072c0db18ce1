package com.valtetro.swpc.wimdmservice.api;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * Client for the backup and restore requests: every call sends one request to the service and
 * blocks the calling thread until its reply arrives on the background handler thread.
 */
public final class BackupAndRestoreManager {
    private static final String TAG = "BackupAndRestoreManager";
    private static final boolean DEBUG = true;
    private static final String LOG_TAG = "WiMDM";


    /**
     * Lazily created singleton; getInstance is not synchronized, so two threads calling it at once
     * can each build an instance.
     */
    private static BackupAndRestoreManager mInstance;
    // current service in bind state.
    private boolean mIsBind = false;
    // service side Messenger object
    private Messenger mService;
    // client side Messenger object
    private Messenger mMessenger;
    // client side incoming handler object
    private IncomingHandler mIncomingHandler;
    // client side message handler thread
    private HandlerThread mMsgReceiverThread;
    // use to synchronize and wait for the reply message from service side,
    private ReplyLock mLock = new ReplyLock();
    // Initialize binding binder service object
    private WiMDMServiceInit mServiceInit;

    private BackupAndRestoreManager(Context context) {
        // Replies are handled on this dedicated thread, so the caller blocking in sendMessage does
        // not stop the reply from being processed.
        mMsgReceiverThread = new HandlerThread(TAG);
        mMsgReceiverThread.start();
        // create a client incoming message handler
        Looper looper = mMsgReceiverThread.getLooper();
        mIncomingHandler = new IncomingHandler(looper);
        // create client side Messenger object
        mMessenger = new Messenger(mIncomingHandler);

        // The binding work is shared through WiMDMServiceInit; this class only caches its
        // Messenger and bind flag.
        mServiceInit = WiMDMServiceInit.getInstance(context);

        init();
    }

    public static BackupAndRestoreManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new BackupAndRestoreManager(context);
        }
        return mInstance;
    }

    private void init() {

        mServiceInit.initWimdmService();
        // init the service side Messenger object to bind binder service
        mService = mServiceInit.getMessenger();

        // init current service in bind state or not.
        mIsBind = mServiceInit.isBind();
    }

    /**
     * The cached values are refreshed when no Messenger is held yet or while the bind flag is
     * true; once the flag is false they stay until the service is bound again.
     */
    private void checkServiceBind() {
        if (mService == null || mIsBind || mServiceInit.isBind()) {
            mService = mServiceInit.getMessenger();
            mIsBind = mServiceInit.isBind();
        }
    }
    /**below method is using to register/unregister a Messenger to service side
     *
     * @param bindType 	message type sent to service side,
     * 					1 is register , 2 is unRegister
     */
    private  void doRegisterOrUnRegister(int bindType) {
        // Sent with the client Messenger as replyTo so the service knows where to post replies.
        Message msg;
        try {
            msg = Message.obtain(null, bindType);
            msg.replyTo = mMessenger;
            mService.send(msg);
        } catch (RemoteException e) {
            if(DEBUG)e.printStackTrace();
        }
    }
    
    /** Backup File method
     * 
     *  asks the service side to back up files and waits for its reply
     */
    public void backupFile() {
        // Request code 400; the matching reply is 401.
        sendMessage(400);

    }
    
    /** Restore File method
     * 
     *  asks the service side to restore files and waits for its reply
     */
    public void restoreFile() {
        // Request code 410; the matching reply is 411.
        sendMessage(410);
    }
    
    
    /**
     * Performs a full round trip of register, request, wait for reply, then unregister, all while
     * holding mLock, so only one request per instance is in flight at a time.
     */
    private void sendMessage(int request) {
        // before use binder service, must check Service bind or not
        checkServiceBind();
        // This synchronized is must need to ensure test synced mechanism
        // enable correct
        synchronized (mLock) {
            // while binder service has been bound, using method of binder
            // service
            if (mService != null && mIsBind) {
                // register Messenger
                doRegisterOrUnRegister(1);
                // The wait sits inside the lock; the handler needs the same lock to notify, which
                // it can take only once wait has released it, so a reply cannot slip through
                // before waiting starts. If no reply comes, the caller gives up after
                // ReplyLock.REPLY_TIMEOUT.
                try {
                    // send the request message to service
                    log("sendMessage:" + request);
                    Message msg = Message.obtain(null, request, 0, 0);
                    mService.send(msg);
                    // blocked waiting for reply binder service
                    mLock.await(request + 1);
                } catch (RemoteException e) {
                    if(DEBUG)e.printStackTrace();
                } catch (InterruptedException e) {
                    if(DEBUG)e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
                // unregister Messenger
                doRegisterOrUnRegister(2);
            }
        }
    }
    /**
     * the class is  client side incoming handler to handle receive message from
     * server
     * 
     */
    private class IncomingHandler extends Handler {

        public IncomingHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Every incoming message, known or not, ends in notifyAll, so any reply wakes the
            // waiting caller.
            synchronized (mLock) {
                switch (msg.what) {
                
                // backup file reply
                case 401:

                    break;
                // restore file reply
                case 411:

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

    
    private static void log(String info) {
        if (DEBUG) {
            Log.d(LOG_TAG, "[" + TAG + "]" + info);
        }
    }



}
