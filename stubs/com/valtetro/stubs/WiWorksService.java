package com.valtetro.stubs;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.valtetro.tpsmessage.utility.ConstantTable;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the WiWorks RequestInfoService, which is not on these machines. It keeps a contact
 * book (per yyyy-MM-dd date: teacher, parent and student message, parent signature, or an error)
 * and answers the app's requests from it over Messengers: what=1 keeps replyTo, what=2 drops it;
 * requests 17/33/35/31 (teacher, parent, student message, parent signature) with Bundle "bookDay"
 * are answered with 117/133/135/131 carrying XML in data key "wiworkRequestInfoService". A date
 * with nothing of a kind gets that kind's not-found error (112, 111, 188, 128); a date given an
 * error answers every kind with it.
 */
public class WiWorksService extends Service {

    private final Map<String, Map<String, String>> book = new HashMap<String, Map<String, String>>();
    private Messenger client;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                client = msg.replyTo;
            } else if (msg.what == 2) {
                client = null;
            } else if (client != null) {
                String xml = answer(msg.what, msg.getData().getString("bookDay"));
                if (xml != null) {
                    Message reply = Message.obtain(null, msg.what + 100);
                    Bundle data = new Bundle();
                    data.putString(ConstantTable.HANDLER_RETURN_KEY, xml);
                    reply.setData(data);
                    try {
                        client.send(reply);
                    } catch (RemoteException e) {
                        client = null;
                    }
                }
            }
        }
    });

    /**
     * Writes the book: kind is teacher, parent or student (value: the message), signed (value
     * unused) or error (value: the code, a space, the description).
     */
    public void put(String date, String kind, String value) {
        Map<String, String> day = book.get(date);
        if (day == null) {
            day = new HashMap<String, String>();
            book.put(date, day);
        }
        day.put(kind, value);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    private String answer(int request, String date) {
        Map<String, String> day = book.containsKey(date) ? book.get(date) : new HashMap<String, String>();
        String error = day.get("error");
        if (error != null) {
            String[] codeAndText = error.split(" ", 2);
            return error(date, codeAndText[0], codeAndText.length > 1 ? codeAndText[1] : "");
        }
        switch (request) {
        case ConstantTable.HANDLER_GET_SPECIFIC_DAY_TEACHER_MESSAGE_LIST:
            return message(date, day.get("teacher"), ConstantTable.MSG_TEACHER_MSG, "teacherMsg",
                    ConstantTable.ERROR_CODE_TEACHER_MSG_NOT_FOUND);
        case ConstantTable.HANDLER_GET_PARENT_MESSAGE:
            return message(date, day.get("parent"), ConstantTable.MSG_PARENT_MSG, "parentMsg",
                    ConstantTable.ERROR_CODE_PARENT_MSG_NOT_FOUND);
        case ConstantTable.HANDLER_GET_STUDENT_MESSAGE:
            return message(date, day.get("student"), ConstantTable.MSG_STUDENT_MSG, "studentMsg",
                    ConstantTable.ERROR_CODE_STUDENT_MSG_NOT_FOUND);
        case ConstantTable.HANDLER_GET_PARENT_SIGNATURE:
            if (!day.containsKey("signed")) {
                return error(date, String.valueOf(ConstantTable.ERROR_CODE_PARENT_SIGNATURE_NOT_FOUND),
                        "No parent signature for " + date);
            }
            return xml(ConstantTable.MSG_PARENT_SIGNATURE, date, "<parentSig bookDay=\"" + date + "\" date=\"" + date + "\"/>");
        default:
            return null;
        }
    }

    private static String message(String date, String text, String msgType, String tag, int notFound) {
        if (text == null) {
            return error(date, String.valueOf(notFound), "No " + tag + " for " + date);
        }
        return xml(msgType, date, "<" + tag + " bookDay=\"" + date + "\" date=\"" + date + "\">" + escape(text) + "</" + tag + ">");
    }

    private static String error(String date, String code, String description) {
        return xml(ConstantTable.MSG_ERROR, date, "<error><code>" + escape(code) + "</code><description>" + escape(description)
                + "</description><source>1</source></error>");
    }

    private static String xml(String msgType, String date, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><info version=\"1.0\"><header><type>WiWorks</type><msgType>"
                + msgType + "</msgType><date>" + date + "</date><msgVersion>1.0</msgVersion></header><body>" + body
                + "</body></info>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&apos;");
    }
}
