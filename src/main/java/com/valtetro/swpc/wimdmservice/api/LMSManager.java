package com.valtetro.swpc.wimdmservice.api;

import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_REGISTER_LMS_RESPONSE;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * LMS:Learning management system.
 */

public class LMSManager {
    private static final String TAG = "LMSManager";
    private static final boolean DEBUG = true;
    private Messenger mService;
    private boolean mIsBind = false;
    private Context mContext;
    private ReplyLock mLock = new ReplyLock();
    private Uri mLMSUri;
    private HandlerThread mMsgReceiverThread;
    private IncomingHandler mIncomingHandler;
    private Messenger mMessenger;
    private static LMSManager mInstance;
    private int mRegistRet;
    private WiMDMServiceInit mServiceInit;

    private static final int LMS_REGISTER_RESULT_OTHER = -1;
    private static final int LMS_REGISTER_RESULT_NETWORK_ERROR = -2;
    private static final int LMS_REGISTER_RESULT_DATA_ERROR = -3;
    private static final int LMS_REGISTER_RESULT_SUCCESS = 1;
    private static final int LMS_REGISTER_RESULT_OFF = 0;
    public LMSManager(Context context) {
        mContext = context.getApplicationContext();
        // Replies arrive on this dedicated looper, so a caller blocked in wait() on its own thread
        // does not prevent the reply from being handled.
        mMsgReceiverThread = new HandlerThread("LMS_register");
        mMsgReceiverThread.start();
        Looper looper = mMsgReceiverThread.getLooper();
        mIncomingHandler = new IncomingHandler(looper);
        mMessenger = new Messenger(mIncomingHandler);
        mServiceInit = WiMDMServiceInit.getInstance(mContext);
        init();
    }

    private void init() {
        mServiceInit.initWimdmService();
        mService = mServiceInit.getMessenger();
        mIsBind = mServiceInit.isBind();
    }

    private void checkServiceBind(){
        // The messenger is re-read when it is null or while bound; once the cached flag is false,
        // later calls refresh it once the service is bound again.
        if(null == mService || mIsBind || mServiceInit.isBind()) {
            mService = mServiceInit.getMessenger();
            mIsBind = mServiceInit.isBind();
        }
    }

    /**
     * Message code 1 is sent before a request and 2 after it, each carrying our reply messenger,
     * so replies are routed to this instance only between the two.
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
     * Not synchronized: two threads calling this at the same time can each build an instance, and
     * each instance starts its own handler thread.
     */
    public static LMSManager newInstance(Context context) {
        if (mInstance == null) {
            mInstance = new LMSManager(context);
        }
        return mInstance;
    }

    /**
     * Register student info to the LMS.
     *
     * @param studentInfo student info which register by policy panel.
     * @param url         LMS url.
     * @param action      URL action:like PUT, POST, GET,etc.
     * @return registered result code, see {@link #getStatusInfo(int)}.
     */
    public int registerToLms(Map<String, String> studentInfo, String url, String action) {
        checkServiceBind();
        log(false,"checkServiceBind isBind = " + mIsBind);
        synchronized (mLock) {
            if (mService != null && mIsBind) {
                // Send the reply-to registration before the request so the reply to code 110 has
                // somewhere to go.
                doRegisterOrUnRegister(1);
                try {
                    Message msg = Message.obtain(null, 110, 0, 0);
                    mRegistRet = LMS_REGISTER_RESULT_OFF;
                    Bundle bundle = new Bundle();
                    // Only the map values are sent, in the map's iteration order; keys are
                    // dropped, so the receiver has to rely on position alone.
                    String[] stuStrArr = stuMapToStrArr(studentInfo);
                    bundle.putStringArray("student_register_data", stuStrArr);
                    bundle.putString("student_register_url", url);
                    bundle.putString("student_register_action", action);
                    msg.obj = bundle;
                    mService.send(msg);
                    // Waits at most ReplyLock.REPLY_TIMEOUT; waiting releases mLock so the handler
                    // can take it.
                    mLock.await(MSG_REGISTER_LMS_RESPONSE);
                } catch (RemoteException e) {
                    log(false,"registerToLms() couldn't connect" + e.getMessage());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
                doRegisterOrUnRegister(2);
            }
        }
        // If the service is not bound, this is the result of the previous call, or 0
        // ("Registration off") if there never was one; a call that gets no reply gives 0 too.
        return mRegistRet;
    }

    /**
     * Maps a code from registerToLms to a label; any value outside -3..1 falls through to "Other".
     */
    public String getStatusInfo(int which) {
        String info = "Other";
        switch (which) {
            case LMS_REGISTER_RESULT_OFF:
                info = "Registration off";
                break;
            case LMS_REGISTER_RESULT_DATA_ERROR:
                info = "Data Error";
                break;
            case LMS_REGISTER_RESULT_NETWORK_ERROR:
                info = "Network Error";
                break;
            case LMS_REGISTER_RESULT_OTHER:
                info = "Other";
                break;
            case LMS_REGISTER_RESULT_SUCCESS:
                info = "Successful";
                break;
            default:
                break;
        }
        return info;
    }

    /** Mapping student info to String array.
     *
     * @param studentInfo student info which register by policy panel.
     * @return  String array which mapping from student info.
     */
    private String[] stuMapToStrArr(Map<String,String> studentInfo) {
        // A null map yields null, not an empty array, and that null is what gets put into the
        // bundle.
        String[] stuArr = null;
        if(studentInfo != null) {
            stuArr = new String[studentInfo.size()];
            Set<Map.Entry<String,String>> set = studentInfo.entrySet();
            Iterator<Map.Entry<String,String>> it = set.iterator();
            int i = 0;
            while(it.hasNext()){
                Map.Entry<String,String> entry = it.next();
                stuArr[i] = entry.getValue();
                i++;
            }
        }
        return stuArr;
    }

    public Uri getLMSUri() {
        return mLMSUri;
    }

    public void setLMSUri(Uri lms) {
        mLMSUri = lms;
    }
    /**
     * When printing, stack index 3 is taken as the caller of log's caller, so adding or removing a
     * call level changes the method name shown.
     */
    private static void log (boolean isPrint, String info){
        if (isPrint) {
            Thread t = Thread.currentThread();
            long id = t.getId();
            // Index 3 skips getStackTrace, this log method and its direct caller.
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
                    // Reply to request 110; the result code is stored before waiters are woken so
                    // the caller reads the new value.
                    case 111:
                        Bundle retInfo = (Bundle)msg.obj;
                        mRegistRet = retInfo.getInt("bundle_service_key");
                        break;

                    default:
                        super.handleMessage(msg);
                        break;
                }
                // Any message, including ones not understood, wakes every waiter, so a caller may
                // check for its own reply.
                mLock.reply(msg.what);
            }
        }
    }
}
