/*
 * Asks a separate service for one day's messages over Android Messenger IPC. The constructor
 * resolves a service for the "RequestInfoService" action and binds to it. On connection, a what 1
 * message carrying the caller's Messenger as replyTo is sent, and bindServices is set to true.
 * Each get method puts the day string into a Bundle and sends it with a ConstantTable request
 * code. getMessage issues all four requests for one TpsMessageInfo day, and finish unbinds.
 */
package com.valtetro.tpsmessage.utility;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.valtetro.tpsmessage.info.TpsMessageInfo;

public class UpdateMessageUtility {

	private Context context;

	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected; sendWiWorksMessage
	 * checks it before every send.
	 */
	private Messenger mService = null;

	Messenger mWiWorksMsger = null;

	/**
	 * Set to true only after the what 1 registration send succeeds, and to false on disconnect. A
	 * RemoteException during registration leaves it false, and setBindServices can also overwrite
	 * it.
	 */
	private boolean bindServices = false;

	/**
	 * Whether bindService was called, so that finish unbinds only a bound connection.
	 */
	private boolean bound = false;

	private ServiceConnection sConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			LogMsg.logDebug("TPSMessage -> ServiceConnection -> onServiceConnected");
			mService = new Messenger(service);
			try {
				Message msg = Message.obtain(null, 1);
				msg.replyTo = mWiWorksMsger;
				mService.send(msg);
				bindServices = true;
			} catch (RemoteException e) {
				LogMsg.logError("Connect to WiWork Service error!", e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			LogMsg.logDebug("TPSMessage -> ServiceConnection -> onServiceDisconnected");
			// removeMessage has to run before mService is cleared, because it sends through
			// mService.
			removeMessage();
			mService = null;
			bindServices = false;
		}
	};

	public boolean isBindServices() {
		return bindServices;
	}

	public void setBindServices(boolean bindServices) {
		this.bindServices = bindServices;
	}

	public UpdateMessageUtility(Context context, Messenger wiworkshandler) {
		this.context = context;
		mWiWorksMsger = wiworkshandler;
		// Binding is asynchronous, so mService stays null until onServiceConnected runs. Services
		// are bound by explicit intents only, so the intent names the installed service that
		// answers the action; with none installed, nothing is bound.
		Intent intent = new Intent("RequestInfoService");
		ResolveInfo service = context.getPackageManager().resolveService(intent, 0);
		if (service != null) {
			intent.setClassName(service.serviceInfo.packageName, service.serviceInfo.name);
			bound = true;
			context.bindService(intent, sConnection,
					Context.BIND_AUTO_CREATE);
		}

	}

	/**
	 * The get methods are synchronized on this instance, so two threads never build and send
	 * requests at the same time.
	 */
	public synchronized void getParentSignature(String date) {
		Message msg;
		try {
			msg = Message.obtain(null, ConstantTable.HANDLER_GET_PARENT_SIGNATURE);
			Bundle bundle = new Bundle();
			bundle.putString("date", date);
			bundle.putString("bookDay", date);
			msg.setData(bundle);
			sendWiWorksMessage(msg);
		} catch (RemoteException e) {
			LogMsg.logError("Get Parent Signature Error!", e);
		}
	}

	public synchronized void getTeacherMessage(String date) {
		Message msg;
		try {
			msg = Message.obtain(null, ConstantTable.HANDLER_GET_SPECIFIC_DAY_TEACHER_MESSAGE_LIST);
			Bundle bundle = new Bundle();
			bundle.putString("date", date);
			bundle.putString("bookDay", date);
			msg.setData(bundle);
			sendWiWorksMessage(msg);
		} catch (RemoteException e) {
			LogMsg.logError("Get Teacher Message Error!", e);
		}
	}

	public synchronized void getParentMessage(String date) {
		Message msg;
		try {
			msg = Message.obtain(null, ConstantTable.HANDLER_GET_PARENT_MESSAGE);
			Bundle bundle = new Bundle();
			bundle.putString("date", date);
			bundle.putString("bookDay", date);
			msg.setData(bundle);
			sendWiWorksMessage(msg);
		} catch (RemoteException e) {
			LogMsg.logError("Get Teacher Message Error!", e);
		}
	}

	public synchronized void getStudentMessage(String date) {
		Message msg;
		try {
			msg = Message.obtain(null, ConstantTable.HANDLER_GET_STUDENT_MESSAGE);
			Bundle bundle = new Bundle();
			bundle.putString("date", date);
			bundle.putString("bookDay", date);
			msg.setData(bundle);
			sendWiWorksMessage(msg);
		} catch (RemoteException e) {
			LogMsg.logError("Get Student Message Error!", e);
		}
	}

	/**
	 * A request made before onServiceConnected is neither queued nor retried; only a fresh Message
	 * goes to the caller's Messenger.
	 */
	private void sendWiWorksMessage(Message msg) throws RemoteException {
		if (mService != null) {
			mService.send(msg);
		} else {
			// Service not bound yet: send an empty message back to the caller
			Message msg2 = new Message();
			msg.what = 0;
			mWiWorksMsger.send(msg2);
		}
	}

	public void removeMessage() {
		Message msg = Message.obtain(null, 2);
		msg.replyTo = mWiWorksMsger;
		try {
			mService.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unbinds only if the constructor actually called bindService, which happens only when a
	 * matching service was resolved.
	 */
	public void finish() {
		if (bound) {
			context.unbindService(sConnection);
		}
	}

	public void getMessage(TpsMessageInfo tpsMessageInfo) {
		// The day is formatted as yyyy-MM-dd, with month and day padded to two digits.
		String date = DateUtility.getDateString(tpsMessageInfo.year, tpsMessageInfo.month, tpsMessageInfo.day);
		System.out.println("Update day=" + date);
		// The four requests go out in this order. Each is sent or dropped on its own, depending on
		// whether mService is set when that request is made.
		getParentSignature(date);
		getParentMessage(date);
		getStudentMessage(date);
		getTeacherMessage(date);


	}
}
