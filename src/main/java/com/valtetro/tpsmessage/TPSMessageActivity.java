/*
 * Shows a student's stored daily messages by month and, in the background, catches up on days not
 * yet stored by asking a bound service for one day at a time. onCreate compares the student record
 * from the content provider with the local copy, clears local data when they differ, and then
 * starts either from the semester's first day or from the latest stored day.
 * updateMessage(Calendar) starts an UpdateThread that waits for the service binding and requests
 * one day. Replies come back to WiWorkMsgHandler through mWiWorksMsger and fill the shared
 * tpsMessageInfo part by part. When no part is still open, the handler stores the day if it lies
 * before today and moves on to the next day, so the chain ends at today or when a code-101 error
 * stops it.
 */
package com.valtetro.tpsmessage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtetro.tpsmessage.db.InfoReader;
import com.valtetro.tpsmessage.db.InfoWritter;
import com.valtetro.tpsmessage.info.ErrorInfo;
import com.valtetro.tpsmessage.info.MessageInfo;
import com.valtetro.tpsmessage.info.StudentInfo;
import com.valtetro.tpsmessage.info.TpsMessageInfo;
import com.valtetro.tpsmessage.utility.ConstantTable;
import com.valtetro.tpsmessage.utility.DateUtility;
import com.valtetro.tpsmessage.utility.LogMsg;
import com.valtetro.tpsmessage.utility.TpsMessageAdapter;
import com.valtetro.tpsmessage.utility.UpdateMessageUtility;
import com.valtetro.tpsmessage.utility.XMLAssigner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import mo.free.momonote.R;

public class TPSMessageActivity extends Activity {
	
	private TextView  grade;
	private TextView  classText;
	private TextView  name;
	private TextView  updateDate;
	private Spinner   selectMonth;
	/**
	 * Position last picked in the month spinner; it stays -1 until onItemSelected runs, and
	 * selectMonthCountChanged only restores a selection after that.
	 */
	private int       selectMonthPosition = -1;
	
	private ListView messageList;
	
	private ProgressDialog mProgress;
	/**
	 * Day being fetched: UpdateThread.run creates it for each day and WiWorkMsgHandler fills it as
	 * replies arrive; while it is null, the handler drops data replies.
	 */
	private TpsMessageInfo tpsMessageInfo;
	private UpdateMessageUtility updateUtil;
	
	private XMLAssigner mAssigner;
	private TpsMessageAdapter         adapter;
	
	/**
	 * Closes the activity; used as the OK action of the dialog shown when no student record
	 * exists.
	 */
	private OnClickListener finishClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			TPSMessageActivity.this.finish();
			
		}
	};
	
	private OnItemSelectedListener selectedListener = new OnItemSelectedListener() {
		
		@Override
		public void onItemSelected(AdapterView adapterView, View view, int position, long id) {
			selectMonthPosition = position;
			String month = (String)adapterView.getAdapter().getItem(position);
			System.out.println("--------------month="+month+"------------------");
			fillDate(Integer.parseInt(month));
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {

		}
	};
	
	/**
	 * True while a day-by-day fetch chain runs; onResume checks it so a second chain is not
	 * started.
	 */
	private boolean updating = false;
	/**
	 * Month the list last showed; fillDate(int) empties the old adapter only when the month
	 * changes.
	 */
	private int     oldMonth = -1;
	/**
	 * Cleared when the service reports error code 101, which ends the chain instead of moving on
	 * to the next day.
	 */
	private boolean connectServier = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tps_message);
		
		initView();
		
		mAssigner = new XMLAssigner();
		updateUtil = new UpdateMessageUtility(getApplicationContext(), mWiWorksMsger);
		InfoReader infoReader = InfoReader.getInstance();
		// The provider's record is the reference; without it nothing can be fetched, and the
		// dialog's OK closes the activity.
		StudentInfo studentInfoWiHome = infoReader.quearyWiHomeStudentInfo(getContentResolver());
		StudentInfo studentInfoLocal = null;
		if(studentInfoWiHome==null){
			popupDialog(0, getString(R.string.no_student_info), true, finishClickListener);
			
		}else{
			studentInfoLocal = infoReader.quearyLocalStudentInfo(getContentResolver());
			if(studentInfoLocal!=null){
				// Same student as stored locally, so fetching resumes after what is already
				// stored.
				if(studentInfoLocal.compareWithAnotherStudentInfo(studentInfoWiHome)){
					updateMessage();
				}else{
					// A different student: all stored messages are wiped before the new record is
					// saved and fetching restarts from the semester start.
					InfoWritter.getInstance().eraseAllData(getApplicationContext());
					InfoWritter.getInstance().updateStudentInfo(getApplicationContext(), studentInfoWiHome);
					firstUpdate();
				}
			}else{
				InfoWritter.getInstance().updateStudentInfo(getApplicationContext(), studentInfoWiHome);
				firstUpdate();
			}
			
			// The provider's record is shown in both branches, since it is now the stored one.
			studentInfoLocal = studentInfoWiHome;
			initViewText(studentInfoLocal);
			
		}
	}
	
	private void initView(){
		grade = (TextView) findViewById(R.id.studentGrade);
		classText = (TextView) findViewById(R.id.studentClass);
		name = (TextView) findViewById(R.id.studentName);
		updateDate = (TextView) findViewById(R.id.updateDate);
		selectMonth = (Spinner) findViewById(R.id.selectMonth);
		selectMonth.setOnItemSelectedListener(selectedListener);
		messageList = (ListView) findViewById(R.id.messageList);
	}
	
	private void initViewText(StudentInfo studentInfo){
		grade.setText(studentInfo.grade);
		classText.setText(studentInfo.classNo);
		name.setText(studentInfo.name);
	}
	
	/**
	 * Shows the progress dialog only when one exists and is not already on screen; popupDialog
	 * cancels it.
	 */
	private void showInitinalDialog(){
		if(mProgress!=null && !mProgress.isShowing()){
			mProgress.show();
			mProgress.setContentView(R.layout.progress_dialog);
		}
	}
	
	/**
	 * errorStatus picks the icon: 0 error, 1 warning, 2 information; any other value, such as the
	 * 12 used for error 101, leaves the layout's own image.
	 */
	private void popupDialog(int errorStatus,String dialogMessageString,boolean onlyDetermine,View.OnClickListener firstButtonOnClickListener){
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.show();
		// The custom layout is set after show(), because showing an AlertDialog for the first time
		// installs its own content, which would replace a layout set earlier.
		Window window = dialog.getWindow();
		window.setContentView(R.layout.popup_dialog_layout);
		ImageView imageView = (ImageView)dialog.findViewById(R.id.popup_dialog_layout_image);
		switch (errorStatus) {
		case 0:
			imageView.setImageResource(R.drawable.dialog_error);
			break;
			
		case 1:
			imageView.setImageResource(R.drawable.dialog_warning);
			break;
			
		case 2:
			imageView.setImageResource(R.drawable.dialog_information);
			break;
		default:
			break;
		}
		TextView content = (TextView)dialog.findViewById(R.id.popup_dialog_layout_content);
		content.setText(dialogMessageString);
		
		
		// Without a listener, the OK button just dismisses the dialog.
		if(firstButtonOnClickListener==null){
			firstButtonOnClickListener = new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			};
		}
		
		String buttonString = getString(R.string.ok);
		Button button = (Button)dialog.findViewById(R.id.popup_dialog_layout_determine);
		button.setText(buttonString);
		button.setOnClickListener(firstButtonOnClickListener);
		
		button = (Button)dialog.findViewById(R.id.popup_dialog_layout_cancel);
		// The cancel button appears only for two-button dialogs and gets no listener here.
		if(!onlyDetermine){
			button.setVisibility(View.VISIBLE);
			buttonString = getString(R.string.cancel);
			button.setText(buttonString);
			button.setOnClickListener(null);
		}else{
			button.setVisibility(View.GONE);
		}
		// Any open progress dialog is cancelled so the popup is not left behind it.
		if(mProgress!=null && mProgress.isShowing()){
			mProgress.cancel();
		}
	}
	
	/**
	 * Starts fetching from the first day of the current semester; used when nothing is stored yet
	 * or the student changed.
	 */
	private void firstUpdate(){
		showInitinalDialog();
		
		Calendar startDay = checkSemesterStartDay();
		System.out.println("start day="+startDay.getTime().toString());
		updateMessage(startDay);
	}
	
	/**
	 * Resumes from the latest stored day: the current month is listed first, and that stored day
	 * is requested again before the chain moves on; with nothing stored it falls back to
	 * firstUpdate.
	 */
	private void updateMessage(){
		TpsMessageInfo tpsMessageInfo = InfoReader.getInstance().getLastestTpsMessageInfo(getContentResolver());
		if(tpsMessageInfo!=null){
			fillDate();
			Calendar lastest = Calendar.getInstance();
			lastest.set(Calendar.YEAR, tpsMessageInfo.year);
			// Stored months are 1-based and Calendar months 0-based, hence the minus one.
			lastest.set(Calendar.MONTH, tpsMessageInfo.month-1);
			lastest.set(Calendar.DAY_OF_MONTH, tpsMessageInfo.day);
			
			updateMessage(lastest);
			
		}else{
			firstUpdate();
		}
	}
	
	private void updateMessage(Calendar day){
		updating = true;
		connectServier = true;
		Calendar now = Calendar.getInstance();
		// Calendar.compareTo returns 1 when now is later than day, and the year/day-of-year test
		// rules out today itself: yesterday starts a thread, while today ends the chain with
		// updating set back to false.
		if(now.compareTo(day) == 1 && (day.get(Calendar.YEAR)!=now.get(Calendar.YEAR) || day.get(Calendar.DAY_OF_YEAR)!=now.get(Calendar.DAY_OF_YEAR))){
			UpdateThread update = new UpdateThread();
			update.setDay(day);
			update.start();
		}else{
			updating = false;
		}
	}
	
	private Calendar checkSemesterStartDay(){
		Calendar calendar = Calendar.getInstance();
		// February to July gives February 1 of this year, and August to December gives August 1 of
		// this year; in January the year is first moved back by one, giving August 1 of the
		// previous year. The time of day stays as now.
		if((calendar.get(Calendar.MONTH)+1)>=2 && (calendar.get(Calendar.MONTH) + 1)<=7){
			calendar.set(Calendar.MONTH, Calendar.FEBRUARY);
		}else{
			if((calendar.get(Calendar.MONTH) + 1)<=1){
				calendar.add(Calendar.YEAR, -1);
			}
			calendar.set(Calendar.MONTH, Calendar.AUGUST);
		}
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		return calendar;
	}
	
	/**
	 * Only the first error the assigner finds in the reply is used; null means the reply holds no
	 * error.
	 */
	private ErrorInfo checkError(String info){
		ErrorInfo errorInfo = null;
		ArrayList<ErrorInfo> errors = mAssigner.checkIsError(getApplicationContext(),info);
		if(errors!=null && errors.size()>0){
			errorInfo = errors.get(0);
		}
		return errorInfo;
	}
	
	@Override 
	protected void onDestroy(){
		// updateUtil was created with this activity's messenger in onCreate, so it is finished
		// before the activity goes away.
		updateUtil.finish();
		super.onDestroy();
	}
	
//////////////////////////////////////////////////////////////////////
//////////////private methods///////////////////////
/////////////////////////////////////////////////////////////////
	
	private void fillDate(){
		// Rebuilds the spinner from the stored months, then lists the current calendar month,
		// turned from Calendar's 0-based month into a 1-based one.
		selectMonthCountChanged();
		fillDate(Calendar.getInstance().get(Calendar.MONTH) + 1);
	}
	
	private void fillDate(int month){
		// The date label always shows the latest stored day, whatever month is listed. A new
		// adapter is built on each call; the old one is emptied first only when the month differs
		// from oldMonth, which is recorded only once an adapter exists.
		TpsMessageInfo tpsMessageInfo = InfoReader.getInstance().getLastestTpsMessageInfo(getContentResolver());
		if(tpsMessageInfo!=null){
			updateDate.setText(DateUtility.getDateString(tpsMessageInfo.year, tpsMessageInfo.month, tpsMessageInfo.day));
		}
		
		if(adapter !=null && oldMonth!=month){
			oldMonth = month;
			adapter.removeAllDate();
		}
		
		List<TpsMessageInfo> tpsMessageList = InfoReader.getInstance().getMessageInfoToShowWithMonth(getContentResolver(),month);
		adapter = new TpsMessageAdapter(getApplicationContext(),tpsMessageList);
		messageList.setAdapter(adapter);
	}
	
	private void selectMonthCountChanged(){
		// Each call makes a fresh adapter of stored month strings; a month that the user picked
		// earlier is looked up again by value because its position can move, and getPosition gives
		// -1 if it is no longer in the list.
		ArrayAdapter<String> arrayadapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, InfoReader.getInstance().getTpsMessageMonth(getContentResolver()));
		if(selectMonth.getAdapter()==null){
			arrayadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);;
			selectMonth.setAdapter(arrayadapter);
		}else if(arrayadapter.getCount() != selectMonth.getAdapter().getCount()){
			String chosen = (String) selectMonth.getSelectedItem();
			arrayadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			selectMonth.setAdapter(arrayadapter);
			// The chosen month is selected again at its place in the new list, so the selection
			// stays on it when the month count changes.
			if(selectMonthPosition!=-1){
				selectMonth.setSelection(arrayadapter.getPosition(chosen));
			}
		}else{
			arrayadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			selectMonth.setAdapter(arrayadapter);
		}
	}
	
//////////////////////////////////////////////////////////////////////
////////////////////////thread definition/////////////////////////
/////////////////////////////////////////////////////////////////////
	private class UpdateThread extends Thread{
		
		/**
		 * Day to request; it must be set through setDay before start().
		 */
		Calendar day;
		public void setDay(Calendar day){
			this.day = day;
		}
		/**
		 * Runs off the main thread so that waiting for the binding does not block the UI.
		 */
		@Override
		public void run() {
			// A fresh record with a 1-based month is published through the shared field for the
			// handler to fill.
			tpsMessageInfo = new TpsMessageInfo();
			tpsMessageInfo.year = day.get(Calendar.YEAR);
			tpsMessageInfo.month = day.get(Calendar.MONTH)+1;
			tpsMessageInfo.day = day.get(Calendar.DAY_OF_MONTH);
			
			int second = 2000;
			int maxTurn = 3;
			int turn = 0;
			Message msg;
			// Binding is polled every 2000 ms, and turn is compared before it is incremented, so
			// the checks see 0, 1, 2, 3 and then 4: the thread gives up after the fifth sleep,
			// about ten seconds, and sends a what-0 message that the handler shows as an error
			// popup.
			while(!updateUtil.isBindServices()){
				try {
					sleep(second);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				if(maxTurn < turn++){
					LogMsg.logError("Can't bind wiworks services");
					msg = new Message();
					msg.what = 0;
					msg.obj = getString(R.string.cannot_bind_wiworks);
					try {
						mWiWorksMsger.send(msg);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					return;
				}
			}
			// Sends this day's requests; the replies come back to WiWorkMsgHandler through the
			// messenger given to the utility in onCreate.
			updateUtil.getMessage(tpsMessageInfo);
		}
	}
//////////////////////////////////////////////////////////////////////
////////////////////////Handler definition/////////////////////////
////////////////////////////////////////////////////////////////////
	private class WiWorkMsgHandler extends Handler {
		/**
		 * Runs on the thread that created the activity, so it can touch views. Each reply sets one
		 * of four part flags in tpsMessageInfo to 1 for done or 2 for failed; a listed error code
		 * per part (188, 111, 128 or 112) counts as done, and any other error as failed.
		 */
		public void handleMessage(Message msg) {
			// Service replies carry their text under this bundle key, while popup requests carry
			// theirs in msg.obj.
			String info = msg.getData().getString("wiworkRequestInfoService");
			int msgWhat = msg.what;
			ErrorInfo errorInfo = null;
			
			// popup requests (0, 1, 2) are handled even without a reply or a pending message
			if((info==null || tpsMessageInfo == null) && msgWhat!=2 && msgWhat !=1 && msgWhat!=0){
				return;
			}
			
			switch (msgWhat) {
			case 0:
			case 1:
			case 2:
				popupDialog(msgWhat, (String)msg.obj, true, null);
				break;
				
			case ConstantTable.HANDLER_RETURN_STUDENT_MESSAGE:
				LogMsg.logDebug("HANDLER_RETURN_STUDENT_MESSAGE");
				LogMsg.logDebug("info - " + info);
				errorInfo = checkError(info);
				if(errorInfo!=null){
					if(errorInfo.code == 188){
						tpsMessageInfo.sMessageUpdated = 1;
					}else{
						tpsMessageInfo.sMessageUpdated = 2;
					}
					break;
				}
				
				List<MessageInfo> sMessageList = (List<MessageInfo>) mAssigner.parsingXML(getBaseContext(), info, tpsMessageInfo);
				// Every non-blank title goes to the setter in list order; blank titles are
				// skipped.
				for(MessageInfo message:sMessageList){
					if(message.title.toString().trim().length()>0){
						tpsMessageInfo.setsMessage(message.title.toString());
					}
				}
				tpsMessageInfo.sMessageUpdated = 1;
				break;
				
			case ConstantTable.HANDLER_RETURN_PARENT_MESSAGE:
				LogMsg.logDebug("HANDLER_RETURN_PARENT_MESSAGE");
				LogMsg.logDebug("info - " + info);
				errorInfo = checkError(info);
				if(errorInfo!=null){
					if(errorInfo.code == 111){
						tpsMessageInfo.pMessageUpdated = 1;
					}else{
						tpsMessageInfo.pMessageUpdated = 2;
					}
					break;
				}
				
				List<MessageInfo> pMessageList = (List<MessageInfo>) mAssigner.parsingXML(getBaseContext(), info, tpsMessageInfo);
				for(MessageInfo message:pMessageList){
					if(message.title.toString().trim().length()>0){
						tpsMessageInfo.setpMessage(message.title.toString());
					}
				}
				tpsMessageInfo.pMessageUpdated = 1;
				break;
			case ConstantTable.HANDLER_RETURN_PARENT_SIGNATURE:
				LogMsg.logDebug("HANDLER_RETURN_PARENT_SIGNATURE");
				LogMsg.logDebug("info - " + info);
				errorInfo = checkError(info);
				LogMsg.logDebug("error = " + errorInfo);
				if(errorInfo!=null){
					// Error 128 records the signature as -1, while a successful parse records 0.
					if(errorInfo.code == 128){
						tpsMessageInfo.setParentSignuate(-1);
						tpsMessageInfo.pSignuateUpdate = 1;
					}else{
						tpsMessageInfo.pSignuateUpdate = 2;
					}
					break;
				}
				
				mAssigner.parsingXML(getApplicationContext(), info, tpsMessageInfo);
				tpsMessageInfo.setParentSignuate(0);
				tpsMessageInfo.pSignuateUpdate = 1;
				
				tpsMessageInfo.setParentSignuate(0);
				break;
				
			case ConstantTable.HANDLER_RETURN_SPECIFIC_DAY_TEACHER_MESSAGE_LIST:
				// teacher message
				errorInfo = checkError(info);
				if(errorInfo!=null){
					if(errorInfo.code == 112){
						tpsMessageInfo.tMessageUpdated = 1;
					}else{
						tpsMessageInfo.tMessageUpdated = 2;
					}
					break;
				}
				
				List<MessageInfo> tMessageList = (List<MessageInfo>) mAssigner.parsingXML(getBaseContext(), info, tpsMessageInfo);
				for(MessageInfo message:tMessageList){
					if(message.title.toString().trim().length()>0){
						tpsMessageInfo.settMessage(message.title.toString());
					}
				}
				tpsMessageInfo.tMessageUpdated = 1;
				break;
			}

			/////////////////////////////////
			//check this message is all ok or not
			if(tpsMessageInfo.tMessageUpdated == 3 || 
					tpsMessageInfo.sMessageUpdated == 3 || 
					tpsMessageInfo.pMessageUpdated == 3 || 
					tpsMessageInfo.pSignuateUpdate == 3){
				// Any part still marked 3 keeps the day open: nothing is stored and the chain does
				// not advance until a later reply changes it.
				return;
			}
			
			// The day is complete and its month is relisted only when all four parts are 1;
			// otherwise it is marked failed.
			if( tpsMessageInfo.tMessageUpdated == 1 && 
					tpsMessageInfo.sMessageUpdated == 1 && 
					tpsMessageInfo.pMessageUpdated == 1 && 
					tpsMessageInfo.pSignuateUpdate == 1){
				tpsMessageInfo.updateStatus = 1;
				fillDate(tpsMessageInfo.month);
			}else{
				tpsMessageInfo.updateStatus = 2;
				if(errorInfo!=null){
					// Error 101 in this reply shows its description (status 12 sets no icon) and
					// stops the chain after this day.
					if(errorInfo.code == 101){
						popupDialog(12, errorInfo.description, true, null);
						connectServier = false;
					}
				}
			}
			
			Calendar now = Calendar.getInstance();
			// The day is rebuilt from the record, because the thread's own Calendar is not kept
			// here.
			Calendar day = Calendar.getInstance();
			day.set(Calendar.YEAR, tpsMessageInfo.year);
			day.set(Calendar.MONTH, tpsMessageInfo.month -1);
			day.set(Calendar.DAY_OF_MONTH, tpsMessageInfo.day);
			

			// Saves the day only when it lies before today and is not today, so today's partial
			// data is fetched but never stored.
			if(now.compareTo(day) == 1 && (day.get(Calendar.YEAR)!=now.get(Calendar.YEAR) || day.get(Calendar.DAY_OF_YEAR)!=now.get(Calendar.DAY_OF_YEAR))){
				InfoWritter.getInstance().insertInfo(getApplicationContext(), tpsMessageInfo, false);
				// The set of stored months may have grown, so the spinner list is refreshed.
				selectMonthCountChanged();
			}
			
			if(connectServier){
				// Calendar.add carries over month and year, so the last day of a month moves to
				// the first of the next; updateMessage(Calendar) then stops once that day is
				// today.
				day.add(Calendar.DAY_OF_MONTH, 1);
				updateMessage(day);
			}else{
				// With the chain stopped, the fetched month is shown and a later onResume may
				// start fetching again.
				fillDate(tpsMessageInfo.month);
				updating = false;
			}
			
		}
	}
	
	/**
	 * Built as a field, so it exists before onCreate hands it to UpdateMessageUtility; its handler
	 * is bound to the thread that creates the activity.
	 */
	final Messenger mWiWorksMsger = new Messenger(new WiWorkMsgHandler());
	@Override
	protected void onResume() {
		super.onResume();
		if(!updating){
			updateMessage();
		}
	}	
}
