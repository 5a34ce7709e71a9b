/*
 * Activity that acts as the attendance home screen: each resume posts the user's token and device
 * details to getInfo.do and walks the reply through a fixed chain of steps. The chain runs
 * procVersionCheck, procCheckAndUpdateWeekData, procCheckAndUpdateOneDay, procExtendsData,
 * setAttendList, procPrevFailedAttending and completeProgress in that order, and any step that
 * throws hands its message to errProcess. The Setting need-DB-upgrade flag and last update date
 * decide which local lecture tables are rebuilt, and mIsWeekDataAlreadyChecked limits the weekly
 * rebuild to one per pass. mIsInServiceRejected stops refreshAll once the empty-SIM policy rejects
 * the device. The back key and manual refresh are held off by delayed Handler messages.
 */
package com.elvinex.attendance.ucheckplusstud.Activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.common.io.BaseEncoding;
import com.elvinex.attendance.ucheckplusstud.Bluetooth.BluetoothHelper;
import com.elvinex.attendance.ucheckplusstud.DB.AttendFailedLogSQLiteHelper;
import com.elvinex.attendance.ucheckplusstud.DB.LectureSQLiteHelper;
import com.elvinex.attendance.ucheckplusstud.Encryption.AESHelper;
import com.elvinex.attendance.ucheckplusstud.Fragment.AttendanceCheckFragment;
import com.elvinex.attendance.ucheckplusstud.Model.IntroInformation;
import com.elvinex.attendance.ucheckplusstud.Model.Setting;
import com.elvinex.attendance.ucheckplusstud.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud.R;
import com.elvinex.attendance.ucheckplusstud.Service.BackgroundAttendService;
import com.elvinex.attendance.ucheckplusstud.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud.Util.RootUtil;
import com.elvinex.attendance.ucheckplusstud.Util.ULog;
import com.elvinex.attendance.ucheckplusstud.VO_AttendLog.AttendanceLog;
import com.elvinex.attendance.ucheckplusstud.VO_DrawerList.DrawerMenuItem;
import com.elvinex.attendance.ucheckplusstud.VO_GlobalNotify.GlobalNotifyItem;
import com.elvinex.attendance.ucheckplusstud.VO_TestBeaconInfo.TestBeaconItem;
import com.elvinex.attendance.ucheckplusstud.VO_YearTerm.YearTermItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.nio.charset.Charset;
import java.security.Key;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 실질적 홈
 * 
 * 1. 버전 정보 체크 & 업그레이드 (유도), 필요 시 새로운 1주치 DB 구축
 * 2. 필요 시 1일치 강의 정보 갱신
 * 3. 이전 실패 출석 이력 확인 후 데이터 표시
 */
public class AttendanceCheckActivity extends BaseFragmentActivity {

	/**
	 * Assigned near the end of onCreate; tokenInvalidProc and the no-user branch of refreshAll
	 * pass it to the singletons.
	 */
	private Context mContext; 
	/**
	 * 백버튼 컨트롤 ( 딜레이 )
	 */
	private boolean												mIsBackPressed;
	/**
	 * Window in milliseconds: a second back press within 2000 ms of the first finishes the
	 * activity.
	 */
	private final long BACK_KEY_DELAY					= 2000;
	
	/**
	 * 새로고침 버튼 컨트롤 ( 딜레이 )
	 */
	private boolean												mIsRefreshPressed;
	/**
	 * Lockout in milliseconds after a manual refresh; another refresh inside these 30000 ms only
	 * shows a warning.
	 */
	private final long REFRESH_DELAY					= 30000;
	
	/**
	 * Alert Dialog
	 */
	private AlertDialog										mAlertDialog;
	
	/**
	 * Created once in onCreate; callers check isAdded before calling setList or asking it for the
	 * lecture count.
	 */
	private AttendanceCheckFragment						mAttendanceCheckFragment;
	
	/**
	 * Request code handed to the Play Services error dialog in checkPlayServices.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * 전일치 데이터 (통신에 파라미터로 넘어올 때는 주일치인지 일일치인지 구분할 수 없는 상태)
	 */
	private ArrayList<JSONObject>						mLectureInformationOneDayArray		= new ArrayList<JSONObject>(); 
	
	/**
	 * 수강정보 임시 보관 ArrayList
	 */
	private ArrayList<JSONObject>                   mLectureInformationArray            = new ArrayList<JSONObject>();
	
	/**
	 * 주일치 데이터 체크 여부 ( 코드의 논리적 흐름 상 단 한번만 완료되어야 하는 절차 컨트롤 )
	 */
	private boolean                                 mIsWeekDataAlreadyChecked           = false;

	// =========================
	/**
	 * 서비스 거부 처리 (=공단말 정책)
	 * 공단말 on	: 관리자 단말 - on, 개인별 단말 - 개인별
	 * 공단말 off	: 관리자 단말 - off
	 */
	private boolean												mIsInServiceRejected					= false;
	
	/**
	 * Sets up the service, the SIM check and the screen, but loads no data: the first refreshAll
	 * comes from onResume, which runs after this.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A new instance starts unblocked; checkAndBlockEmptyPhone below may flip this before
		// onResume calls refreshAll.
		mIsInServiceRejected	= false;
		if(checkAuth()){
			// The background service and the Play Services check run only for a registered user,
			// meaning name, token and student number are all non-empty.
			startService(new Intent(this, BackgroundAttendService.class));
			if (checkPlayServices())
			{
				ULog.i("푸시 등록 서비스 시작") ;
			} else {
				ULog.e("플레이스토어 체크 실패");
			}
		}
		
		/** TelephonyManager 정보 획득 */
		TelephonyManager mTelManager	=(TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);
		// With no TelephonyManager, no SIM check and no state listener are set up, so the device
		// is never rejected.
		if(mTelManager != null){
			/** 단말 초기 설치 유무를 판단하기 위해 통신사 정보를 획득해 비어있는지를 체크한다. */
			if( TextUtils.isEmpty(mTelManager.getSimOperator()) ){
				ULog.e("사용자 통신사 정보가 없다.");
				// A null state means the reject dialog shows network details but no service state
				// line.
				checkAndBlockEmptyPhone(null, mTelManager);
			} else {
				// 사용자 휴대폰 상태
				// - in service
				// - out of service
				// - emergency call (112) only
				// - power off
				setOnBaseFragmentEventListener(new OnBaseFragmentEventListener() {					
					@Override
					public void onPhoneServiceStateChange(ServiceState state,
							TelephonyManager telephonyManager) {
						ULog.i("사용자 휴대폰 서비스 상태 콜백 호출 : " + state.getState());
			            // Runs the block check for a registered user whose phone reports
			            // emergency-only or out-of-service, or for anyone whose SIM operator is
			            // empty, whatever the auth state.
			            if( (checkAuth() && (state.getState() == ServiceState.STATE_EMERGENCY_ONLY || state.getState() == ServiceState.STATE_OUT_OF_SERVICE) ) || TextUtils.isEmpty(telephonyManager.getSimOperator()) ){
			            	checkAndBlockEmptyPhone(state, telephonyManager);
			            }
					}
					
					@Override
					public void onDrawerItemSelect(int drawerId, int depthMent,
							DrawerMenuItem vo) {
					}

					// A day change clears the last update date and sets the upgrade flag so the
					// next getInfo reply rebuilds both the weekly and the daily lecture tables.
					@Override
					public void onDayChanged() {
						Setting.getInstance(getContext()).setNeedDBUpgrade(true);
						Setting.getInstance(getContext()).setLastUpdateDate(null);
						refreshAll();						
					}
				});
			}
		} else {
			ULog.e("TelephonyManager 획득에 실패했다.");
		}
		
		// Activity GUI 구성시작
		setContentFragment(mAttendanceCheckFragment = new AttendanceCheckFragment());
		
		// Assigned after setContentFragment, so anything run earlier in onCreate must use
		// getContext() rather than this field.
		mContext						= AttendanceCheckActivity.this;
		/** 액션바 타이틀 변경 */
		getSupportActionBar().setTitle(getString(R.string.menu_check_attendance));	
		// Shown without a date at first; procCheckAndUpdateOneDay adds the server's date once a
		// reply arrives.
		setBlueTitleBarText(getString(R.string.its_today_schedule_tag));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The inflated menu holds the refresh and year/term switching items handled below.
		getMenuInflater().inflate(R.menu.switching_refresh_menu_item_v2, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh goes through the debounced refreshHome; switching fetches the year/term list,
		// and picking an entry triggers a full reload.
		if(item.getItemId() == R.id.refresh_menu_item){
			refreshHome();
		} else if (item.getItemId() == R.id.switching_menu_item){
			requestYearTermData(UniversityInformation.getInstance(getContext()).getUniversityUrl() + "/sacApp2/selectYearTerm.do");
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Every resume, including a return from other screens, triggers a full server round trip
	 * through refreshAll.
	 */
	@Override
	protected void onResume() {		
		super.onResume();
		/** TTS 이동화면알림 */
		say(String.format(getResources().getString(R.string.tts_move_to_screen), getResources().getString(R.string.menu_check_attendance)));
		/** 화면 시작시 무조건 로딩바를 지운다. */
		setLoadingWrapperViewVisibility(View.GONE);
		refreshAll();
	}
	
	/**
	 * Acts only when the base class returns true for the key. Example: a back press at t=0 sets
	 * mIsBackPressed and schedules its reset for t=2000; a second press at t=1500 finds it set and
	 * finishes the activity, while a press at t=2500 starts a new cycle.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if( super.onKeyDown(keyCode, event) ){
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
		        if (!mIsBackPressed) {
		        	mIsBackPressed = true;
		        	Toast.makeText(getContext(), getString(R.string.exit), Toast.LENGTH_SHORT).show();
		        	say(getString(R.string.exit));
		        	startBackKeyTimer();
		        } else {
		            mIsBackPressed = false;
		            finish();
		        }
		        // Returning false for the back key keeps it from doing anything beyond the toast
		        // or finish done here.
		        return false;
			default:
				return super.onKeyDown(keyCode, event);
			}
		}
		return false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		/** 이전 블루투스 상태가 꺼져 있었으면 블루투스를 끈다 */
		if(Setting.getInstance(getContext()).getLastBluetoothState() == false){
			BluetoothHelper.getInstance().disableBluetoothAdapter();
		}
	}
	
	/**
	 * The device is rejected only when both the university flag and the user's carrier-check flag
	 * are non-empty and not "N", compared without case. Example: university "Y" and user "n" gives
	 * false at user level, so access is allowed; an empty or null flag on either side also allows.
	 */
	private void checkAndBlockEmptyPhone(ServiceState state, TelephonyManager mTelManager){
		ULog.i("공 휴대폰 체크 실시");
		/** 대학 공휴대폰 허용여부 체크 */
		UniversityInformation mUnivInfo	= UniversityInformation.getInstance(getContext());
		/** 개인별 allow_yn 체크 ( 서비스 거부 ) */
		UserInformation mUserInfo					= UserInformation.getInstance(getContext());
		ULog.i("대학 공휴대폰 체크상태 : " + mUnivInfo.getUniversityMobileOpenYn() + "  /  개인별 공휴대폰 체크상태 : " + mUserInfo.getCarrierCheck());
		/** 대학 공휴대폰 체크 상태가 있고 N이 아니면 */
		boolean mIsBlockedOnUnivLevel = !TextUtils.isEmpty(mUnivInfo.getUniversityMobileOpenYn()) && !mUnivInfo.getUniversityMobileOpenYn().equalsIgnoreCase("N") ? true : false;
		/** 개인별 공휴대폰 체크 상태가 있고 N이 아니면 */
		boolean mIsBlockedOnUserLevel = !TextUtils.isEmpty(mUserInfo.getCarrierCheck()) && !mUserInfo.getCarrierCheck().equalsIgnoreCase("N") ? true : false;
		if(mIsBlockedOnUnivLevel	&& mIsBlockedOnUserLevel){
			/** Reject */
			mIsInServiceRejected	= true;
			ULog.i("공 휴대폰 금지 정책에 의해 서비스 거절됨 " + mIsInServiceRejected);
			StringBuilder mStringBuilder = new StringBuilder("");
			// Adds country, operator id and network name, printing "n/a" for any empty value.
			if(mTelManager != null){
				mStringBuilder.append("Country : " + (!TextUtils.isEmpty(mTelManager.getNetworkCountryIso()) ? mTelManager.getNetworkCountryIso() : "n/a") + "\n");
				mStringBuilder.append("OperatorId : " + (!TextUtils.isEmpty(mTelManager.getNetworkOperator()) ? mTelManager.getNetworkOperator() : "n/a") + "\n");
				mStringBuilder.append("NetworkName : " + (!TextUtils.isEmpty(mTelManager.getNetworkOperatorName()) ? mTelManager.getNetworkOperatorName() : "n/a") + "\n");
				mStringBuilder.append("\n");
			}
			// Only the phone-state callback passes a state; the onCreate path passes null and gets
			// no state line.
			if(state != null){
				switch(state.getState()){
				case ServiceState.STATE_EMERGENCY_ONLY:
					mStringBuilder.append("EMERGENCY_ONLY");
					break;
				case ServiceState.STATE_IN_SERVICE:
					mStringBuilder.append("IN_SERVICE");
					break;
				case ServiceState.STATE_POWER_OFF:
					mStringBuilder.append("POWER_OFF");
					break;
				case ServiceState.STATE_OUT_OF_SERVICE:
					mStringBuilder.append("OUT_OF_SERVICE");
					break;
				default:
					mStringBuilder.append("UNKNOWN STATE : " + state.getState());
				}
			}
			showRejectNotInServicePopupDialog(mStringBuilder.toString());
		} else {
			/** Allow */
			mIsInServiceRejected	= false;
		}		
	}
	
	/**
	 * 강의 정보 화면 갱신
	 */
	private void refreshHome(){
		// Example: a press at t=0 sets the flag and runs a full reload; a press at t=10 s only
		// shows and speaks the warning; the first press after t=30 s reloads again.
		if(!mIsRefreshPressed){
			mIsRefreshPressed = true;
			startRefreshTimer();
			say(getResources().getString(R.string.reload));
			// Clearing the last update date and setting the upgrade flag makes this a full weekly
			// and daily rebuild, not just a list redraw.
			Setting.getInstance(getContext()).setNeedDBUpgrade(true);
			Setting.getInstance(getContext()).setLastUpdateDate(null);
			refreshAll();
		} else {
			Toast.makeText(getContext(), getString(R.string.prevent_ddos), Toast.LENGTH_SHORT).show();
			say(getString(R.string.prevent_ddos));
		}
	}
	
	/**
	 * The dialog cannot be dismissed by back or outside touch; its one button finishes the
	 * activity, and show is skipped while finishing and any exception from it is only logged.
	 */
	private void showRejectNotInServicePopupDialog(String mLastStateComment){
		AlertDialog.Builder mAlertDialogBuilder	= new AlertDialog.Builder(getContext());
		mAlertDialogBuilder.setTitle(getString(R.string.dialog_tag));
		String mUnivHostCommentString =	String.format(getString(R.string.error_empty_device_not_allowed), UniversityInformation.getInstance(getContext()).getUniversityName());
		mUnivHostCommentString +=	"\n\n" + mLastStateComment;
		mAlertDialogBuilder.setMessage(mUnivHostCommentString);
		mAlertDialogBuilder.setCancelable(false);
		mAlertDialogBuilder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		try {
			if(!isFinishing()){
				mAlertDialogBuilder.show();
			}			
		} catch(Exception e){
			ULog.e("공단말 불허 팝업 예외 : " + e.getMessage());
		}
	}
	
	/**
	 * 강의 목록을 화면에 표시하고 이전에 실패한 출석을 처리한다.
	 */
	private void setAttendList(final boolean mIsNeedInvalidate){
		// Draws the list from the local lecture DB, then goes on to the failed-attendance replay,
		// which ends the pass with completeProgress.
		notifyUserInfoBar();
		if(mAttendanceCheckFragment.isAdded()){
			mAttendanceCheckFragment.setList(mIsNeedInvalidate);
		}
		
		procPrevFailedAttending();
	}
	
	/**
	 * 대학별 공지사항 획득
	 * @param mResultValues
	 */
	private void procExtendsData(JSONObject mResultValues){
		/**
		 * extendsData 값이 존재할 때 신규 대학에서 추가된 유저다.
		 */
		JSONObject mExtendsObject	= mResultValues.optJSONObject("extendsData");
		// Whether extendsData is present decides the stored new-university flag: "Y" when present,
		// "N" when absent.
		if(mExtendsObject != null){
			/**
			 * extendsData -> global_notify_value
			 * 전역 팝업도 extendsData 내에 포함되어 내려온다.
			 */
			UserInformation.getInstance(getContext()).setNewUnivVersionUserYN("Y");
			JSONArray mJSONArray	= mExtendsObject.optJSONArray("global_notify_value");
			// Notices are checked and their dialogs opened before the list is drawn; an empty or
			// missing array skips this step.
			if( mJSONArray != null && mJSONArray.length() > 0 ){
				ULog.i("전역 공지가 있다. " + mJSONArray.length() + " 건");
				globalNotifyCheck(mJSONArray);
			} else {
				ULog.i("전역 공지가 없다.");
			}			
		} else {
			UserInformation.getInstance(getContext()).setNewUnivVersionUserYN("N");
		}
		// Runs whether or not there were notices, so the chain always goes on to the list.
		setAttendList(true);
	}
	
	/**
	 * 홈진입 직전에 최신 전역 공지가 없는지 체크하고 보여준다.
	 */
	private void globalNotifyCheck(JSONArray mJSONArray){
		// Builds the list of notices to show: each JSON entry becomes a GlobalNotifyItem, and only
		// those that pass the date and "no more" checks are kept.
		if(mJSONArray != null){
			ArrayList<GlobalNotifyItem> mGlobalNotifyArrayList	= new ArrayList<GlobalNotifyItem>();
			for(int i = 0 ; i < mJSONArray.length() ; i++){
				GlobalNotifyItem mVo	= new GlobalNotifyItem();
				JSONObject mJSONObject	= null;
				try {
					mJSONObject	= mJSONArray.optJSONObject(i);
					if(mJSONObject != null){
						mVo.globalNotifyTitle	= mJSONObject.optString("global_notify_title");
						mVo.globalNotifyContents	= mJSONObject.optString("global_notify_contents");
						// The number is read as an int and turned to text, so a missing number
						// becomes "0".
						mVo.globalNotifyNo	= String.valueOf(mJSONObject.optInt("global_notify_no"));
						mVo.globalNotifyStartDate	= mJSONObject.optString("global_notify_start_date");
						mVo.globalNotifyEndDate	= mJSONObject.optString("global_notify_end_date");
					}
				} catch(Exception e){					
				}
				/**
				 * 두가지 기준으로 리스트에서 제외된다.
				 * a.시작 ~ 종료 날짜 범위를 넘음
				 * b.더이상 보지않기 리스트에 있는 값 -> UserInformation.getInstance(getContext()).getNoMoreGlobalNotifyNo()
				 */
				try {
					Calendar mOldCalendar		= Calendar.getInstance();
					Calendar mPopUpStartCal	= Calendar.getInstance();
					Calendar mPopUpEndCal		= Calendar.getInstance();
					SimpleDateFormat sdf	= new SimpleDateFormat("yyyyMMddHHmmss");
					// Example: stored "3;7" becomes ";3;7;"; notice 7 is found as ";7;" and
					// hidden, while notice 17 looks for ";17;", which is absent, so it is kept.
					String mNoMoreShowIndex	= UserInformation.getInstance(getContext()).getNoMoreGlobalNotifyNo();
					
					mOldCalendar.setTime(new java.util.Date());
					// A start or end date that is missing or not in yyyyMMddHHmmss form throws
					// here; the catch below logs it and the notice is skipped.
					mPopUpStartCal.setTime(sdf.parse(mVo.globalNotifyStartDate));
					mPopUpEndCal.setTime(sdf.parse(mVo.globalNotifyEndDate));
					
					// A notice is shown only when now is strictly after its start and strictly
					// before its end. It is hidden when its number is one of the ";"-separated
					// numbers of the stored "no more" string.
					if(mPopUpStartCal.before(mOldCalendar) && mPopUpEndCal.after(mOldCalendar) && !(";" + mNoMoreShowIndex + ";").contains(";" + mVo.globalNotifyNo + ";")){
						mGlobalNotifyArrayList.add(mVo);
					}
				} catch (Exception e) {
					ULog.e("failed to parse date");
				}				
			}
			// Dialogs open only when at least one notice is left.
			if(mGlobalNotifyArrayList.size() > 0){
				showGlobalNotifies(mGlobalNotifyArrayList);
			}
		}		
	}
	
	/**
	 * 최신 공지 처리
	 * -> 복수개 처리 가능
	 */
	private void showGlobalNotifies(final ArrayList<GlobalNotifyItem> mArrayList){
		// One dialog per notice, all opened in the same loop, so they stack and each is also read
		// aloud.
		for(int i = 0 ; i < mArrayList.size() ; i++){
			say(mArrayList.get(i).globalNotifyTitle + " " + mArrayList.get(i).globalNotifyContents);
			AlertDialog.Builder mAlertDialogBuilder	= new AlertDialog.Builder(getContext());
			mAlertDialogBuilder.setTitle(mArrayList.get(i).globalNotifyTitle);
			mAlertDialogBuilder.setMessage(mArrayList.get(i).globalNotifyContents);
			// Captured per iteration so each dialog's "no more" button stores its own notice
			// number.
			final String CURRENT_GLOBAL_NOTIFY_NO	= mArrayList.get(i).globalNotifyNo;
			mAlertDialogBuilder.setPositiveButton(getString(R.string.nomore_show), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					say(getResources().getString(R.string.nomore_show));
					// Appends this number to the stored "no more" list, so globalNotifyCheck hides
					// the notice on later passes.
					UserInformation.getInstance(getContext()).addNoMoreGlobalNotifyNo(CURRENT_GLOBAL_NOTIFY_NO);
				}
			});
			mAlertDialogBuilder.setNegativeButton(getString(R.string.close), null);
			mAlertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					say(getResources().getString(R.string.close));
				}
			});
			// Dialogs are created only while the activity is not finishing, to avoid showing a
			// window on a closing activity.
			if(!isFinishing()){
				AlertDialog mAlertDialog = mAlertDialogBuilder.create();
				mAlertDialog.show();
			}			
		}
	}
	
	/**
	 * 이전에 실패한 출석이 있는지 체크
	 * 로컬DB에 실패했던 출석 데이터가 있는지 체크 (존재할 시 다시 출석요청 후 삭제, 단 이미 처리된 데이터는 그냥 삭제)
	 */
	private void procPrevFailedAttending(){
		/** 1. 로컬DB에 실패했던 출석 데이터가 있는지 체크 (존재할 시 다시 출석요청 후 삭제, 단 이미 처리된 데이터는 그냥 삭제) */
		final SparseArray<String> mAttendLogObjectArray = checkLogDB();
		if( mAttendLogObjectArray != null && mAttendLogObjectArray.size() > 0 ){
			ULog.i("저장된 실패 출결 정보 발견, 처리 필요");
			say(getString(R.string.log_send_dialog_default_message));
			AlertDialog.Builder mBuilder = new AlertDialog.Builder(getContext());
			mBuilder.setTitle(getString(R.string.notification));
			mBuilder.setMessage(getString(R.string.log_send_dialog_default_message));
			mBuilder.setCancelable(false);
			// OK decrypts every record and resends it; Remove asks for confirmation first, then
			// deletes them without resending.
			mBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					say(getString(R.string.ok));
					readLog(mAttendLogObjectArray, false);							
				}
			});
			mBuilder.setNegativeButton(getString(R.string.remove), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					say(getString(R.string.log_send_task_failed_remove_confirm));
					AlertDialog.Builder mConfirmDialogBuilder	= new AlertDialog.Builder(getContext());
					mConfirmDialogBuilder.setTitle(getString(R.string.dialog_tag));
					mConfirmDialogBuilder.setMessage(getString(R.string.log_send_task_failed_remove_confirm));
					mConfirmDialogBuilder.setCancelable(true);
					mConfirmDialogBuilder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Delete mode: readLog removes each record it can decrypt without
							// sending any request.
							readLog(mAttendLogObjectArray, true);
							Toast.makeText(getContext(), getString(R.string.log_send_task_failed_removed), Toast.LENGTH_SHORT).show();
						}
					});
					mConfirmDialogBuilder.setNegativeButton(getString(R.string.cancel_btn), null);
					if(!isFinishing()){
						AlertDialog mAlertDialog	= mConfirmDialogBuilder.create();
						mAlertDialog.show();
					}					
				}
			});
			if(!isFinishing()){
				AlertDialog mAlertDialog	= mBuilder.create();
				mAlertDialog.show();
			}
		} else {
			ULog.i("저장된 실패 출결 정보가 없다.");
		}
		// Runs right after the dialog is shown, not after the user answers or any resend
		// completes, so the loader is hidden and the summary is spoken while the dialog is still
		// open.
		completeProgress();
	}
	
	/**
	 * 모든 통신 완료 시 호출해야 할 동작
	 */
	private void completeProgress(){
		// Closes one refresh pass. Resetting mIsWeekDataAlreadyChecked lets the next pass rebuild
		// the weekly data again if the server asks for it.
		ULog.i("프로세스완료, 완료시 기록된 사용자 로그인 토큰 존재 : " + !TextUtils.isEmpty(UserInformation.getInstance(getContext()).getToken()));
		/** 기존에 완료되어야 하는 모든 모듈화된 절차 리프레시 */
		mIsWeekDataAlreadyChecked	= false;
		/** 모든 작업 완료 시 로딩없애기 */
		setLoadingWrapperViewVisibility(View.GONE);
		/** fragment가 add되어 있는지 체크 후 음성알림 */
		if(mAttendanceCheckFragment.isAdded()){
			/** TTS 출석체크완료알림 */
			say(new StringBuilder(getResources().getString(R.string.tts_attend_proc_complete))
			.append(String.format(getResources().getString(R.string.tts_attend_proc_complete_count), String.valueOf(mAttendanceCheckFragment.getLectureCount())))
			.append(String.format(getResources().getString(R.string.tts_attend_proc_complete_time), getTimeInfo())).toString());
		}
	}
	
	/**
	 * 로컬DB에 이전에 실패했던 데이터가 있으면 읽어와서 처리한다.
	 * mIsRemoveItems가 true이면 재요청 없이 기록을 삭제한다.
	 */
	private void readLog(SparseArray<String> mSparseArray, boolean mIsRemoveItems){
		// Each stored value is Base64 text. It is decoded, decrypted with a key made by
		// AESHelper.makeHashKey from IntroInformation's intro image bytes plus the intro image
		// name as suffix, then read back as a serialized AttendanceLog. Records that fail to
		// decrypt or deserialize are left out, so they stay in the DB.
		if(mSparseArray != null && mSparseArray.size() > 0){
			/**
			 * 로컬 DB데이터는 암호화 된 상태이므로 일단 복호화시키고 저장해야함
			 */
			SparseArray<AttendanceLog> mAttendLogObjectArray = new SparseArray<AttendanceLog>();
			for(int i = 0 ; i < mSparseArray.size() ; i++){
				// SparseArray keys are the log table's primary keys and are kept through
				// decryption, so deletes later hit the right row.
				int mKey	= mSparseArray.keyAt(i);
				String mValue	= mSparseArray.get(mKey);
				Key mKey2	= AESHelper.makeHashKey(new String(IntroInformation.getInstance().getIntroImage(), Charset.forName("UTF-8")));
				String mSuffix	= new String(IntroInformation.getInstance().getIntroImageName(), Charset.forName("UTF-8"));
				byte[] mInputBytes	= BaseEncoding.base64().decode(mValue);
				ByteArrayOutputStream mByteArrayOutputStream	= new ByteArrayOutputStream();
				if(AESHelper.decrypt(mKey2, mSuffix, mInputBytes, mByteArrayOutputStream) == true){
					ByteArrayInputStream mByteArrayInputStream	= new ByteArrayInputStream(mByteArrayOutputStream.toByteArray());
					AttendanceLog mAttendLog	= null;
					ObjectInput mObjectInput	= null;
					try {
						mObjectInput	= new ObjectInputStream(mByteArrayInputStream);
						mAttendLog							= (AttendanceLog)mObjectInput.readObject();
						mObjectInput.close();
					} catch (ClassNotFoundException | IOException e) {
					} finally {
						// Only a fully read object is added; a class or stream error leaves
						// mAttendLog null and the record is skipped.
						if(mAttendLog != null){
							mAttendLogObjectArray.put(mKey, mAttendLog);
						}
					}
				}
			}
			if(mAttendLogObjectArray.size() > 0){
				ULog.i("실패된 항목 출석 체크 개시, 사이즈 : " + mAttendLogObjectArray.size());
				setLoadingWrapperViewVisibility(View.VISIBLE);
				// Each entry is either deleted right away or sent as its own asynchronous request;
				// all requests are queued before any reply comes back.
				for(int i = 0 ; i < mAttendLogObjectArray.size() ; i++){
					try {
						int mKey	= mAttendLogObjectArray.keyAt(i);
						if(mAttendLogObjectArray.get(mKey) == null){
							ULog.i(i + " 번 실패 항목 항목 데이터 null, continue");
							continue;
						}
						// Delete mode removes the row without contacting the server and moves to
						// the next record.
						if(mIsRemoveItems){
							ULog.i(i + " 번 실패 항목 항목 데이터 파기됨, continue ");
							removeFailedAttendingData(mKey);
							continue;
						}
						String mFailedDate	= mAttendLogObjectArray.get(mKey).date;
						AttendanceLog mVo	= mAttendLogObjectArray.get(mKey);
						int mAttendRequestType	= mAttendLogObjectArray.get(mKey).attend_request_type;
						// attend_request_type values below 1 and empty dates are turned down
						// inside requestFailedAttending before any request is made.
						requestFailedAttending(UniversityInformation.getInstance(getContext()).getUniversityUrl() + "/sacApp2/attendCheck.do", mVo, mAttendRequestType, ("" + mFailedDate), mKey);
					} catch(Exception e){
						ULog.e("출석 기록 오류 : " + i + " msg : " + e.getMessage() + " obj : " + mAttendLogObjectArray);
					}
				}
				// requestFailedAttending shows the loader as it queues each request, so this hides
				// it before any reply; the reply handlers hide it again themselves.
				setLoadingWrapperViewVisibility(View.GONE);
			} else {
				ULog.i("암호화된 출석 데이터 없음");
			}
		}
	}
		
	/***
	 * 플레이 서비스 체크 
	 * 
	 */
	private boolean checkPlayServices()
	{		
		// Returns true only when Play Services reports SUCCESS; a fixable error opens Google's
		// resolution dialog, and any other error finishes the activity.
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode              = apiAvailability.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS)
		{
			if(apiAvailability.isUserResolvableError(resultCode))
			{
				apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
			else
			{
				finish();
			}
			return false;
		}
		else if(resultCode == ConnectionResult.SUCCESS)
		{
			ULog.i("GCM 체크 성공.");
		}
		return true;
	}
	
	/**
	 * 모든 정보 화면상으로 Refresh하는 명령을 최초로 호출하는 호출부
	 * 주일치 데이터 요청 및 DB구축 > 전일치 갱신 > 출석이력 체크 > 리스트 최종 refresh
	 */
	private void refreshAll(){
		// Starts a pass only when the device was not rejected. A registered user gets the loader
		// and a getInfo request; otherwise the stored user data and last update date are cleared,
		// the user is told, and registration opens while this activity finishes.
		if(!mIsInServiceRejected){
			ULog.i("화면 갱신 개시");
			if(checkAuth()){
				ULog.i("사용자 정보 존재");
				setLoadingWrapperViewVisibility(View.VISIBLE);
				requestGetInfo2(UniversityInformation.getInstance(getContext()).getUniversityUrl() + "/sacApp2/getInfo.do");
			} else {
				ULog.i("사용자 정보 없음");
				/** 정보가 없으므로 데이터를 모두 정리함 */
				UserInformation.getInstance(getContext()).clearData();
				Setting.getInstance(mContext).setLastUpdateDate(null);
				/** TTS 정보없음 */
				say(getResources().getString(R.string.no_student_information));

				Toast.makeText(getContext(), getString(R.string.no_student_information) + "\n" + getString(R.string.certificate_warning), Toast.LENGTH_SHORT).show();
				openRegistUserActivity();
			}
		} else {
			ULog.e("공단말, 서비스 거부됨");
		}		
	}
	
	/**
	 * 프로트 엔드 에러처리
	 * 각 통신의 리스너에서 에러시 에러메세지를 파라미터로 보낸다.
	 */
	private void errProcess(String msg){
		// An empty message returns at once and leaves the loader as it is. The token-invalid,
		// incorrect-phone and MAC-duplicate codes log the user out through tokenInvalidProc; any
		// other code is mapped to localized text and shown in an alert.
		if(TextUtils.isEmpty(msg)){					
		} else {
			if("error.api.tokeninvalid".equalsIgnoreCase(msg) || "error.api.incorrect_phone".equalsIgnoreCase(msg)  || "error.api.mac_dup_check".equalsIgnoreCase(msg)){
				Toast.makeText(getContext(), CommonUtil.getResultMsgResFromResultString(msg, getContext()), Toast.LENGTH_SHORT).show();
				say(CommonUtil.getResultMsgResFromResultString(msg, getContext()));
				tokenInvalidProc();
			} else {
				String errMsg	= CommonUtil.getResultMsgResFromResultString(msg, getContext());
				say(errMsg);
				showAlertDialog(getString(R.string.error), errMsg, false, true);
				ULog.e("통신 실패,  msg : " + msg);
			}
			setLoadingWrapperViewVisibility(View.GONE);
		}
	}
	
	/**
	 * 사용자 정보 확인
	 */
	private void requestGetInfo2(final String mRequestUrl){
		// A POST reply with result 1 goes on to procVersionCheck. Result 0 sends the server's
		// value, or a system error code if it is empty, to errProcess; result 2 reports data not
		// found. A missing "result" key reads as 0, while an empty body or another result value
		// does nothing, so the loader stays.
		StringRequest mRequest = new StringRequest(Request.Method.POST, mRequestUrl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try{
							if(!TextUtils.isEmpty(response)){
								try{
									JSONObject resultObj	= new JSONObject(response);
									int result	= resultObj.optInt("result");
									switch(result){
									case 0x00000000:
										/** 
										 * result가 0일 때는 value에 에러메시지들이 들어있다.
										 */
										String msg	= resultObj.optString("value");
										if(!TextUtils.isEmpty(msg)){
											errProcess(msg);
										} else {
											errProcess("error.api.system_err");	
										}										
										break;
									case 0x00000001:
										ULog.d("responseGetInfo : 통신 결과 성공");
										procVersionCheck(resultObj);
										break;
									case 0x00000002:
										errProcess("error.api.data_not_found");
										break;
									}
								} catch(Exception e){
									ULog.e("getInfo 알 수 없는 오류" + e.getMessage());
									errProcess("error.api.system_err");
								}
							}							
						}catch(Exception e){
							/** 애러 */
							setLoadingWrapperViewVisibility(View.GONE);
						}
					}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A 3xx reply is followed by requesting the Location header's URL again; any other
				// failure, or no response at all, posts message 4 so the retry dialog appears
				// after one second.
				if(error != null && error.networkResponse != null){
					if (error.networkResponse.statusCode >= 300 && error.networkResponse.statusCode < 400) {
						String mRedirectUrl = error.networkResponse.headers.get("Location");
						ULog.e("Location : " + mRedirectUrl);
						requestGetInfo2(mRedirectUrl);
					} else {
						mInitHandler.sendEmptyMessageDelayed(4, 1000);
					}
				} else {
					mInitHandler.sendEmptyMessageDelayed(4, 1000);
				}
			}
		}){
			@Override
			protected Map<String, String> getParams() {
				// Sends the token, device id, Base64 model name, OS release, app version code,
				// last update date, the selected lecture year and term, and the locale. The last
				// update date is sent as an empty string when none is stored, which is the state
				// that forces a daily refresh later.
				Map<String, String> params = new HashMap<String, String>();
				String token			= UserInformation.getInstance(getContext()).getToken();
				String deviceNo	= Setting.getInstance(getContext()).getAndroidID();
				String modelName	= null;
				try {
					// Base64.DEFAULT ends its output with a newline, which trim removes.
					modelName	= Base64.encodeToString(Build.MODEL.getBytes(), Base64.DEFAULT).trim();
				} catch (Exception e) {
					ULog.e("failed to encoding model name : " + e.getMessage());
					modelName	= "unknown";
				}
										
				String mobileOS		= Build.VERSION.RELEASE;
				/** 버전 체크 값을 넣어줌 */
				String versionCode	= String.valueOf(CommonUtil.getCurrentVersionCode(getContext()));
				String mLastUpdateDate = TextUtils.isEmpty(Setting.getInstance(getContext()).getLastUpdateDate()) ? "" : Setting.getInstance(getContext()).getLastUpdateDate();
				
				params.put("token", token);
				params.put("device_id", deviceNo);
				params.put("model_name", modelName);
				params.put("mobile_os", mobileOS);
				params.put("version_code", versionCode);
				params.put("last_update_date", mLastUpdateDate);
				params.put("lecture_year", UserInformation.getInstance(getContext()).getLastLectureYear() );
				params.put("lecture_term", UserInformation.getInstance(getContext()).getLastLectureTerm() );
				params.put("locale", CommonUtil.getDeviceLanguage(getContext()));
				// Logs only the parameter names, not their values.
				ULog.e("출결목록 파라메터 : " + params.keySet());
				return params;
			}};
		
		mRequest.setRetryPolicy(mPolicy);
		mRequestQueue.add(mRequest);
	}
	
	/**
	 * Stores the version key, updates the test beacon list, then decides by version codes. Example
	 * with essential 10 and latest 12: current 9 gets a blocking dialog and the chain stops;
	 * current 11 gets an optional dialog and continues only if the user closes it; current 12 or
	 * more goes straight on to the weekly step.
	 */
	private void procVersionCheck(JSONObject mInfoJsonObject){
		try{
			JSONObject mVersion	= mInfoJsonObject.optJSONObject("version");
			
			/* 버전체크 결과로 내려오는 키를 인트로 이미지 보관공간에 저장한다. */
			String mImageKey	= mVersion.optString("key");
			// The key is stored as the intro image2 bytes, which requestFailedAttending later uses
			// to encrypt its memo; an empty key stops the chain through errProcess.
			if(!TextUtils.isEmpty(mImageKey)){
				IntroInformation.getInstance().setIntroImage2(mImageKey.getBytes(Charset.forName("UTF-8")));
			} else {
				errProcess("버전체크 암호화 키 다운로드 실패 : " + mImageKey);
				return;
			}
			
			// A missing or non-numeric version makes Integer.valueOf or the null object throw, and
			// the catch sends the exception message to errProcess.
			int mEssentialVersion	= Integer.valueOf(mVersion.optJSONObject("essential").optString("version"));
			int mLatestVersion=Integer.valueOf(mVersion.optJSONObject("latest").optString("version"));
			int mCurrentVersion	= CommonUtil.getCurrentVersionCode(getContext());
			
			ULog.i("버전체크결과\n필수버전 : " + mEssentialVersion + " 최신버전 : " + mLatestVersion + " 현재버전 : " + mCurrentVersion);
			
			JSONArray mBeaconArray	= mVersion.optJSONArray("m_beacon");
			ArrayList<TestBeaconItem> mTestBeaconArrayList	= new ArrayList<TestBeaconItem>();
			// A missing m_beacon array also throws here and ends up in errProcess.
			for(int i = 0 ; i < mBeaconArray.length() ; i++){
				JSONObject mBeaconObject	= mBeaconArray.optJSONObject(i);
				TestBeaconItem mTestBeaconItem	= new TestBeaconItem();
				mTestBeaconItem.ap_type		= mBeaconObject.optString("ap_type");
				mTestBeaconItem.local_address	= mBeaconObject.optString("local_address");
				mTestBeaconItem.mac_address	= mBeaconObject.optString("mac_address");
				mTestBeaconArrayList.add(mTestBeaconItem);
			}			
			UniversityInformation.getInstance(getContext()).setTestBeaconArr(mTestBeaconArrayList);
			
			if(mCurrentVersion < mEssentialVersion){
				say(getResources().getString(R.string.version_upgrade_dialog_essential_message));
				AlertDialog.Builder mAlertDialogBuilder	= new AlertDialog.Builder(getContext());
				mAlertDialogBuilder.setCancelable(false);
				mAlertDialogBuilder.setTitle(getString(R.string.version_upgrade_dialog_essential_title));
				mAlertDialogBuilder.setMessage(getString(R.string.version_upgrade_dialog_essential_message));
				mAlertDialogBuilder.setPositiveButton(getString(R.string.version_upgrade_dialog_market_button_title), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						say(getResources().getString(R.string.version_upgrade_dialog_market_button_title));
						Intent mIntent	= new Intent(Intent.ACTION_VIEW);
						// Opens the app's own store page, then finishes, so a user below the
						// essential version cannot use this screen.
						mIntent.setData(Uri.parse("market://details?id=" + getPackageName()));
						mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(mIntent);
						finish();
					}
				});
				mAlertDialogBuilder.setNegativeButton(getString(R.string.version_upgrade_dialog_exit_button_title), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						say(getResources().getString(R.string.version_upgrade_dialog_exit_button_title));
						finish();
					}
				});
				mAlertDialog	= mAlertDialogBuilder.create();
				if(!isFinishing()){
					mAlertDialog.show();
				}
			} else {
				if(mCurrentVersion < mLatestVersion){
					/** 최신 버전은 아니나 화면 사용할 수 있음 */
					say(getResources().getString(R.string.version_upgrade_dialog_message));
					AlertDialog.Builder mAlertDialogBuilder	= new AlertDialog.Builder(getContext());
					mAlertDialogBuilder.setCancelable(false);
					mAlertDialogBuilder.setTitle(getString(R.string.version_upgrade_dialog_title));
					mAlertDialogBuilder.setMessage(getString(R.string.version_upgrade_dialog_message));
					mAlertDialogBuilder.setPositiveButton(getString(R.string.version_upgrade_dialog_market_button_title), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							say(getResources().getString(R.string.version_upgrade_dialog_market_button_title));
							Intent mIntent	= new Intent(Intent.ACTION_VIEW);
							mIntent.setData(Uri.parse("market://details?id=" + getPackageName()));
							mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
							// The store opens without finishing this activity and without
							// continuing the chain; only the close button goes on to the weekly
							// step.
							startActivity(mIntent);
						}
					});
					mAlertDialogBuilder.setNegativeButton(getString(R.string.version_upgrade_dialog_close_button_title), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ULog.i("responseGetInfo : 버전체크 통과.. 업데이트 있으나 속행");
							say(getResources().getString(R.string.version_upgrade_dialog_close_button_title));
							procCheckAndUpdateWeekData(mInfoJsonObject);
						}
					});
					mAlertDialog	= mAlertDialogBuilder.create();
					mAlertDialog.show();
				} else if(mCurrentVersion >= mLatestVersion){
					ULog.i("responseGetInfo : 버전체크 통과.. 최신버전");
					procCheckAndUpdateWeekData(mInfoJsonObject);
				}
			}
		} catch(Exception e){
			errProcess(e.getMessage());
		}
	}
	
	/**
	 * Handles message 4, posted when getInfo fails without a redirect. Ignore shows the list from
	 * the local DB, Retry requests getInfo again, and Close finishes the activity, which also
	 * happens directly when the activity is already finishing.
	 */
	private Handler														mInitHandler	= new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 4:
				say(getString(R.string.error_cont_ignore));
				AlertDialog.Builder mBuilder	= new AlertDialog.Builder(getContext());
				mBuilder.setCancelable(false);
				mBuilder.setTitle(getString(R.string.dialog_tag));
				mBuilder.setMessage(getString(R.string.error_cont_ignore));
				mBuilder.setPositiveButton(getString(R.string.ignore), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						say(getString(R.string.ignore));
						setLoadingWrapperViewVisibility(View.GONE);
						// Goes on with the list drawn from whatever the local lecture DB already
						// holds, and still runs the failed-attendance replay and completeProgress.
						setAttendList(true);
					}
				});
				mBuilder.setNeutralButton(getString(R.string.retry_btn), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						requestGetInfo2(UniversityInformation.getInstance(getContext()).getUniversityUrl() + "/sacApp2/getInfo.do");
					}
				});
				mBuilder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						say(getString(R.string.close));
						finish();
					}
				});
				if(!isFinishing()){
					mBuilder.show();
				} else {
					finish();
				}
				break;
			}
		}
	};
	
	/**
	 * 주일치 전일치 데이터 업데이트
	 */
	private void procCheckAndUpdateWeekData(JSONObject mInfoJsonObject){
		// Runs in two phases through recursion. Example with download=1 and the upgrade flag
		// false: call 1 sees the flag off, marks mIsWeekDataAlreadyChecked, sets the flag and
		// recurses; call 2 rebuilds the weekly table, clears the flag and recurses; call 3 sees
		// download=1 again but the mark already set, so it goes to the daily step. Without the
		// mark, call 3 would start the cycle again and never finish.
		try{
			if (Setting.getInstance(getContext()).getNeedDBUpgrade()){
				ULog.i("responseGetInfo : 일주일 데이터 업데이트 필요..");
				// The lecture tables are set up before the weekly rows are deleted and reinserted.
				createLectureInformationDB();
				mLectureInformationArray.clear();

				JSONArray daydownArray = mInfoJsonObject.optJSONArray("weekdata");
				if (daydownArray != null) {
					for (int j = 0; j < daydownArray.length(); j++) {
						mLectureInformationArray.add(daydownArray.optJSONObject(j));
					}
				}
				// Only a successful insert clears the upgrade flag; a failed one keeps it set, so
				// the next pass tries the rebuild again.
				if(insertLectureInformationDBOneWeek()){
					ULog.i("responseGetInfo : 일주일 데이터 로컬 DB기록 성공");
					say(getString(R.string.lecture_information_request_complete));
					Toast.makeText(getContext(), getString(R.string.lecture_information_request_complete), Toast.LENGTH_SHORT).show();
					Setting.getInstance(getContext()).setNeedDBUpgrade(false);
					procCheckAndUpdateWeekData(mInfoJsonObject);	
				} else {
					ULog.i("responseGetInfo : 일주일 데이터 로컬 DB기록 실패");
					errProcess(getString(R.string.error));
				}
			} else {
				ULog.i("responseGetInfo : 일주일 데이터 업데이트 필요성 검사..");
				JSONArray mCheckWeekDataYnArray	= mInfoJsonObject.optJSONArray("weekdownyn");
				if(mCheckWeekDataYnArray != null && mCheckWeekDataYnArray.length() > 0){
					// Only the first entry of weekdownyn is read, and its current and total week
					// are stored for other screens.
					String mCurrentWeek	= String.valueOf(mCheckWeekDataYnArray.getJSONObject(0).optInt("cur_week"));
					String mTotalWeek	= String.valueOf(mCheckWeekDataYnArray.getJSONObject(0).optInt("total_week"));
					UserInformation.getInstance(getContext()).setCurrentWeek(mCurrentWeek);
					UserInformation.getInstance(getContext()).setTotalWeek(mTotalWeek);
					
					// 첫번째 데이터만 사용한다
					boolean mNewWeekDataNeedToUpdate	= false;
					if(mCheckWeekDataYnArray.getJSONObject(0).optInt("download") == 0x00000001){
						mNewWeekDataNeedToUpdate	= true;
					}
					if(mNewWeekDataNeedToUpdate && !mIsWeekDataAlreadyChecked){
						// Flips false to true; completeProgress sets it back to false at the end
						// of the pass.
						mIsWeekDataAlreadyChecked = !mIsWeekDataAlreadyChecked;
						ULog.i("responseGetInfo : 검사결과 일주일 데이터 업데이트 필요 확인됨..");
						Setting.getInstance(getContext()).setNeedDBUpgrade(mNewWeekDataNeedToUpdate);
						procCheckAndUpdateWeekData(mInfoJsonObject);
					} else {
						ULog.i("responseGetInfo : 검사결과 일주일 데이터 업데이트 불필요..");
						procCheckAndUpdateOneDay(mInfoJsonObject);
					}
				} else {
					// With no weekdownyn array the chain stops here: no daily update, no list
					// redraw, and no completeProgress.
					ULog.e("[오류] 일주일 업데이트 여부를 알 수 있는 값이 없다.");
				}
			}
		} catch(Exception e){
			errProcess(e.getMessage());
		}
	}
	
	/**
	 * 기존까지 획득한 데이터를 기반으로 전일치 업데이트를 수행함
	 * 이후 확장 데이터(전역 공지)를 처리한다.
	 */
	private void procCheckAndUpdateOneDay(JSONObject mInfoJsonObject){
		// Needs a daydownyn array with a first entry; if either is missing the code throws and
		// errProcess takes over. Reads curr_time for the title and the stored last update date,
		// then goes on to procExtendsData.
		try{
			/* 전일치 업데이트 정보 확인한다. */
			JSONArray mDayDown	= mInfoJsonObject.optJSONArray("daydownyn");
			
			String mLastUpdateDate = TextUtils.isEmpty(Setting.getInstance(getContext()).getLastUpdateDate()) ? "" : Setting.getInstance(getContext()).getLastUpdateDate();
			String mDayDownloadYn	= mDayDown.optJSONObject(0).optString("day_download_yn");
			String mCurrTimeString	= mDayDown.optJSONObject(0).optString("curr_time");
			
			/* currTime을 타이틀 바에 표시한다. */
			if(!TextUtils.isEmpty(mCurrTimeString)){
				try {
					// curr_time is read as yyyyMMddHHmmss and shown as yyyy-MM-dd in the title
					// bar; a parse failure only leaves the title as it was.
					SimpleDateFormat mInputSimpleDateFormat	= new SimpleDateFormat("yyyyMMddHHmmss");
					Date mDate	= mInputSimpleDateFormat.parse(mCurrTimeString);
					mInputSimpleDateFormat.applyPattern("yyyy-MM-dd");
					setBlueTitleBarText(getString(R.string.its_today_schedule_tag) + " (" + mInputSimpleDateFormat.format(mDate) + ")");
				} catch (Exception e) {
					ULog.e("currTime parse failed. " + e.getMessage());
				}
			}
			
			/* 
			 * 마지막 업데이트 날짜가 없거나 day_download_yn이 Y일 때만 일일 데이터를 갱신한다.
			 */
			if( !(TextUtils.isEmpty(mLastUpdateDate) || (!TextUtils.isEmpty(mDayDownloadYn) && mDayDownloadYn.equalsIgnoreCase("Y"))) ){
				ULog.i("responseGetInfo : 일일 데이터 업데이트 불필요..");
			} else {
				// The previous daily rows are cleared from memory and replaced by the server's
				// daydata, and insertLectureInformationDBOneDay replaces the table in the same
				// way.
				mLectureInformationOneDayArray.clear();
				JSONArray daydownArray = mInfoJsonObject.optJSONArray("daydata");
				if (daydownArray != null) {
					ULog.e("daydata : " + daydownArray.toString());
					for (int k = 0; k < daydownArray.length(); k++) {
						mLectureInformationOneDayArray.add(daydownArray.getJSONObject(k));
					}
				}

				ULog.i("1일치 데이터 요청 통신 완료, 총 " + mLectureInformationOneDayArray.size() + "건");
				if(insertLectureInformationDBOneDay()){
					ULog.i("1일치 강좌 다운로드 성공, 최종 1일치 데이터 받은 시간 기록 : " + mCurrTimeString + " : " + new SimpleDateFormat("yyyy년MM월dd일 HH시mm분ss초").format(new java.util.Date()));
				} else {
					ULog.e("[오류] 1일치 강좌 다운로드 Insert 실패, 배열길이 :" + mLectureInformationOneDayArray.size());
				}
				// The server's curr_time is stored even when the insert failed, so the next
				// getInfo sends it as last_update_date.
				Setting.getInstance(getContext()).setLastUpdateDate(mCurrTimeString);
			}
			// Runs whether or not a daily update happened.
			procExtendsData(mInfoJsonObject);
		} catch(Exception e){
			errProcess(e.getMessage());
		}
	}
	
	private void openRegistUserActivity(){
		Intent mIntent = new Intent(getContext(), RegistStudActivity.class);
		// CLEAR_TOP and SINGLE_TOP reuse an existing registration screen in the stack, and
		// finishing here removes the home screen.
		mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(mIntent);
		finish();
	}

	// 주일치 수강정보 DB삽입
	private boolean insertLectureInformationDBOneWeek(){
		// Opens the shared lecture.sqlite with the version from resources. Weekly rows are deleted
		// and then inserted with type 0, while the daily method below uses type 1. An exception
		// returns false and hides the loader, and the helper is closed in every case.
		LectureSQLiteHelper sqLiteHelper	= new LectureSQLiteHelper(getContext(), "lecture.sqlite", null, Integer.parseInt(getString(R.string.db_version)));
		SQLiteDatabase db	= null;
		boolean mInsertResult	= false;
		try{
			db	= sqLiteHelper.getWritableDatabase();
			/** 업데이트된 주일치 수강정보는 기존의 것을 삭제하고 대체한다. */
			sqLiteHelper.deleteAllWeekData(db);
			mInsertResult	=	sqLiteHelper.insertLectureInformation(db, mLectureInformationArray, 0);
			db.close();
		} catch (Exception e){
			ULog.e("[오류] 한 주 데이터 로컬DB insert 실패 error : " + e.getMessage());
			setLoadingWrapperViewVisibility(View.GONE);
		}	finally {
			sqLiteHelper.close();		
		}
		return	mInsertResult;
	}
	
	// 일일 수강정보 DB삽입
	private boolean insertLectureInformationDBOneDay(){
		// Same delete-then-insert pattern for the daily rows with type 1; any exception is
		// swallowed and the method returns false.
		LectureSQLiteHelper sqLiteHelper	= new LectureSQLiteHelper(getContext(), "lecture.sqlite", null, Integer.parseInt(getString(R.string.db_version)));
		SQLiteDatabase db	= null;
		boolean mInsertResult	= false;
		try{
			db	= sqLiteHelper.getWritableDatabase();
			/** 업데이트된 일차 수강정보는 기존의 것을 삭제하고 대체한다. */
			sqLiteHelper.deleteAllDayData(db);
			mInsertResult	=	sqLiteHelper.insertLectureInformation(db, mLectureInformationOneDayArray, 1);
			db.close();
		} catch (Exception e){
		} finally {
			sqLiteHelper.close();		
		}
		return	mInsertResult;
	}
	
	/**
	 * DB에 쌓인 출석 실패 기록을 읽는다.
	 * @return	SparseArray - 읽은 실패기록, null - DB 오류
	 */
	private SparseArray<String> checkLogDB(){
		// Only SQLiteException is caught and gives null; any other exception reaches the caller.
		SparseArray<String> mLogs	= null;
		try {
			AttendFailedLogSQLiteHelper sqLiteHelper	= new AttendFailedLogSQLiteHelper(this, "log.sqlite", null, Integer.parseInt(getString(R.string.log_db_version)));
			SQLiteDatabase db	= sqLiteHelper.getReadableDatabase();
			mLogs	= sqLiteHelper.selectLog(db);
			db.close();
			sqLiteHelper.close();
		} catch(SQLiteException sQLiteException){
		}
		return	mLogs;
	}
	
	/**
	 * 실패했던 출석 체크 건을 삭제한다. (작업완료 이후)
	 * @param key 실패 기록 테이블의 기본키
	 */
	private void removeFailedAttendingData(int key){
		// Deletes one log row by primary key and shows a toast only when the delete reports
		// failure.
		AttendFailedLogSQLiteHelper sqLiteHelper	= new AttendFailedLogSQLiteHelper(getContext(), "log.sqlite", null, Integer.parseInt(getString(R.string.log_db_version)));
		SQLiteDatabase db	= sqLiteHelper.getWritableDatabase();
		
		boolean result = sqLiteHelper.deleteLog(db, key);
		db.close();
		if(result){
			ULog.i("실패강좌 이미 처리된 항목이라 삭제함 ID : " + key);
		} else {
			Toast.makeText(getContext(), getString(R.string.log_send_task_failed_remove_failed), Toast.LENGTH_SHORT).show();
		}
	}
	
	// 강의 정보 로컬DB 테이블을 생성한다.
	private void createLectureInformationDB(){
		// Calls the helper's onCreate on the open writable database before a weekly rebuild;
		// exceptions are ignored.
		LectureSQLiteHelper sqLiteHelper	= new LectureSQLiteHelper(getContext(), "lecture.sqlite", null, Integer.parseInt(getString(R.string.db_version)));
		SQLiteDatabase db	= null;
		try{
			db	= sqLiteHelper.getWritableDatabase();
			sqLiteHelper.onCreate(db);
			db.close();
		} catch (Exception e){
		} finally {
			sqLiteHelper.close();
		}
	}
	
	/**
	 * 학기정보 호출
	 */
	private synchronized void requestYearTermData(final String mRequestUrl){
		// Shows the loader and POSTs the token and locale. Result 1 lists the terms in a picker.
		// Result 0 with a message code logs out on token or phone errors, or shows the message
		// otherwise. Without a code, or with another result, the loader stays visible.
		setLoadingWrapperViewVisibility(View.VISIBLE);
		StringRequest mYearTermRequest = new StringRequest(Request.Method.POST, mRequestUrl , new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject responseJSON = new JSONObject( response );
					int result	= responseJSON.optInt("result");
					final String mResultMsg	= responseJSON.optString("result_msg_cd");
					switch(result){
					case 0x00000000:
						if(!TextUtils.isEmpty(mResultMsg)){
							Toast.makeText(getContext(), CommonUtil.getResultMsgResFromResultString(mResultMsg, getContext()), Toast.LENGTH_SHORT).show();
							if("error.api.tokeninvalid".equalsIgnoreCase(mResultMsg) || "error.api.incorrect_phone".equalsIgnoreCase(mResultMsg)){
								tokenInvalidProc();
							} else {
								String msg	= CommonUtil.getResultMsgResFromResultString(mResultMsg, getContext());
								Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
							}
							setLoadingWrapperViewVisibility(View.GONE);
						} else {
							ULog.e("[오류] 학기 데이터 수신 실패 : " + responseJSON.toString() + " url : " + mRequestUrl);
						}
						break;
					case 0x00000001:
						final ArrayList<YearTermItem> mYearTermItemArr	= new ArrayList<YearTermItem>();
						JSONArray mYearTermValue	= responseJSON.optJSONArray("value");
						for(int i = 0 ; i < mYearTermValue.length() ; i++){
							YearTermItem mYearTermItem	= new YearTermItem();
							mYearTermItem.seq							= mYearTermValue.optJSONObject(i).optInt("seq");
							mYearTermItem.lectureYear		= mYearTermValue.optJSONObject(i).optInt("lecture_year");
							mYearTermItem.lectureTerm	= mYearTermValue.optJSONObject(i).optInt("lecture_term");
							mYearTermItem.lectureYearNm	= mYearTermValue.optJSONObject(i).optString("lecture_year_nm");
							mYearTermItem.currentYn				= mYearTermValue.optJSONObject(i).optString("current_yn");
							mYearTermItemArr.add(mYearTermItem);
						}
						setLoadingWrapperViewVisibility(View.GONE);
						AlertDialog.Builder mAlertBuilder	= new AlertDialog.Builder(getContext());
						mAlertBuilder.setTitle(getString(R.string.switching_year_term_title));
						
						String[] yearTermItemStr	= new String[mYearTermItemArr.size()];
						// The loop bound is the JSON array length, which matches the size of the
						// item list built from the same array above.
						for (int j = 0; j < mYearTermValue.length(); j++) {
							yearTermItemStr[j] = mYearTermItemArr.get(j).lectureYearNm;
						}
						mAlertBuilder.setItems(yearTermItemStr, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Choosing a term saves its year and term and forces a full
								// rebuild, then calls getInfo directly instead of going through
								// the refreshAll gate.
								UserInformation.getInstance(getContext()).setLastLectureYear(String.valueOf(mYearTermItemArr.get(which).lectureYear));
								UserInformation.getInstance(getContext()).setLastLectureTerm(String.valueOf(mYearTermItemArr.get(which).lectureTerm));
								Setting.getInstance(getContext()).setNeedDBUpgrade(true);
								Setting.getInstance(getContext()).setLastUpdateDate(null);
								setLoadingWrapperViewVisibility(View.VISIBLE);
								requestGetInfo2(UniversityInformation.getInstance(getContext()).getUniversityUrl() + "/sacApp2/getInfo.do");
							}
						});
						mAlertBuilder.show();
						break;
					}
				} catch(Exception e){
					setLoadingWrapperViewVisibility(View.GONE);
					ULog.e("[오류] 학기정보 통신 실패 : " + e.getMessage());
				}
			}
		},
		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A 3xx reply is followed by requesting the Location URL again; any other error
				// hides the loader and shows the network error text.
				if (error != null && error.networkResponse != null && error.networkResponse.statusCode >= 300 && error.networkResponse.statusCode < 400){
					String mRedirectUrl = error.networkResponse.headers.get("Location");
					ULog.e("Location : " + mRedirectUrl);
					requestYearTermData(mRedirectUrl);
				} else {					
					setLoadingWrapperViewVisibility(View.GONE);
					showAlertDialog(getString(R.string.dialog_tag), getString(R.string.network_error) + " : " + error.getMessage(), false, false);
				}
			}
		}
		) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("token", UserInformation.getInstance(getContext()).getToken());
				params.put("locale", CommonUtil.getDeviceLanguage(getContext()));
				return params;
			}
		};
		mYearTermRequest.setRetryPolicy(mPolicy);
		mRequestQueue.add(mYearTermRequest);
	}
	
	/**
	 * 과거 실패했던 출석건 요청
	 */
	private synchronized void requestFailedAttending(final String mRequestUrl, final AttendanceLog mRecoveredLectureItem, final int mAttendType, final String mFailedDate, final int mId){
		// Returns before any network call when the log is null, the request type is below 1, or
		// the failure date is empty; the caller's loader state is left untouched.
		if(mRecoveredLectureItem == null || mAttendType < 0x00000001 || TextUtils.isEmpty(mFailedDate)){
			ULog.e("[오류] 추가 출석에 필요한 데이터를 수신받지 못했다.");
			return;
		}
		setLoadingWrapperViewVisibility(View.VISIBLE);
		StringRequest mReAttendRequest = new StringRequest(Request.Method.POST, mRequestUrl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try{
							// The helper is built before parsing but used only by the result-2
							// branch.
							AttendFailedLogSQLiteHelper sqLiteHelper	= new AttendFailedLogSQLiteHelper(getContext(), "log.sqlite", null, Integer.parseInt(getString(R.string.log_db_version)));
							SQLiteDatabase db	= null;
							
							JSONObject responseJSON	= new JSONObject(response);
							int result	= responseJSON.optInt("result");
							final String mResultMsg	= responseJSON.optString("value");
							switch(result){
							case 0x00000000:
								if(!TextUtils.isEmpty(mResultMsg)){
									Toast.makeText(getContext(), CommonUtil.getResultMsgResFromResultString(mResultMsg, getContext()), Toast.LENGTH_SHORT).show();
									if("error.api.tokeninvalid".equalsIgnoreCase(mResultMsg)  || "error.api.incorrect_phone".equalsIgnoreCase(mResultMsg)){
										tokenInvalidProc();
									} else {
										// These four codes mean the record can no longer be
										// processed, so its row is deleted; any other code only
										// shows its message and keeps the row for the next replay.
										if("error.api.already_processed".equalsIgnoreCase(mResultMsg) || "error.api.attendance_not_time".equalsIgnoreCase(mResultMsg) || "error.api.middle_check_no_start".equalsIgnoreCase(mResultMsg) || "error.api.attend_info_is_null".equalsIgnoreCase(mResultMsg)){
											/* 이미 처리되었거나 더 처리할 수 없는 로그는 바로 파기한다 */
											removeFailedAttendingData(mId);
										} else {
											String msg	= CommonUtil.getResultMsgResFromResultString(mResultMsg, getContext());
											Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
										}
									}
									setLoadingWrapperViewVisibility(View.GONE);
								} else {
									ULog.e("[오류] 실패출석체크 실패 : " + responseJSON.toString() + " url : " + mRequestUrl);
								}								
								break;
							case 0x00000001:									
								// Success deletes the row so the record is not sent again.
								removeFailedAttendingData(mId);
								Toast.makeText(getContext(), getString(R.string.log_send_task_success), Toast.LENGTH_SHORT).show();
								setLoadingWrapperViewVisibility(View.GONE);
								break;
							case 0x00000002:
								// Result 2 deletes the row only when the server sent a message
								// value; without one the row stays.
								if(!TextUtils.isEmpty(mResultMsg)){
									Toast.makeText(getContext(), CommonUtil.getResultMsgResFromResultString(mResultMsg, getContext()), Toast.LENGTH_SHORT).show();										
									db	= sqLiteHelper.getWritableDatabase();
									sqLiteHelper.deleteLog(db, mId);
									db.close();
								}
								setLoadingWrapperViewVisibility(View.GONE);
								break;
							}
						} catch(Exception e){
							setLoadingWrapperViewVisibility(View.GONE);
							ULog.e("[오류] 재시도 출결 통신 실패 : " + e.getMessage());
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (error != null && error.networkResponse != null && error.networkResponse.statusCode >= 300 && error.networkResponse.statusCode < 400){
							String mRedirectUrl = error.networkResponse.headers.get("Location");
							ULog.e("Location : " + mRedirectUrl);
							requestFailedAttending(mRedirectUrl, mRecoveredLectureItem, mAttendType, mFailedDate, mId);
						} else {
							setLoadingWrapperViewVisibility(View.GONE);
							showAlertDialog(getString(R.string.dialog_tag), getString(R.string.network_error) + " : " + error.getMessage(), false, false);
						}
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				Key mEncKey	= null;
				
				String mParamUserID = UserInformation.getInstance(getContext()).getUserID();
				String mDeviceNo = Setting.getInstance(getContext()).getAndroidID();
				// The memo is the user id, device id, lecture number and class number joined
				// together, encrypted with AESHelper.makeKey from the intro image2 bytes stored by
				// procVersionCheck plus the intro image name as suffix, then hex-encoded. It
				// therefore needs procVersionCheck to have run before this request.
				String mLogKeyString	= mParamUserID + mDeviceNo + mRecoveredLectureItem.lecture_no + mRecoveredLectureItem.class_no;
				
				try {
					mEncKey	= AESHelper.makeKey(new String(IntroInformation.getInstance().getIntroImage2(), Charset.forName("UTF-8")));
					ByteArrayOutputStream mByteArrayOutPutStream	= new ByteArrayOutputStream();
					String mSuffix	= new String(IntroInformation.getInstance().getIntroImageName(), Charset.forName("UTF-8"));
					AESHelper.encrypt(mEncKey, mSuffix, mLogKeyString.getBytes(Charset.forName("UTF-8")), mByteArrayOutPutStream);
					mLogKeyString	= BaseEncoding.base16().encode(mByteArrayOutPutStream.toByteArray());
					mByteArrayOutPutStream.close();
				} catch (Exception e) {
					// Any failure while building the key or encrypting replaces the memo with a
					// fixed string.
					mLogKeyString	= "1234567890abcdefghij";
				}
				
				params.put("lno", String.valueOf(mRecoveredLectureItem.lecture_no));
				params.put("token", UserInformation.getInstance(getContext()).getToken());
				params.put("cno", String.valueOf(mRecoveredLectureItem.class_no));
				params.put("memo", mLogKeyString);
				params.put("room_cd", mRecoveredLectureItem.room_cd);
				params.put("lecture_week", String.valueOf(mRecoveredLectureItem.lecture_week));
				params.put("attend_request_type", String.valueOf(mAttendType));
				params.put("lecture_type", String.valueOf(mRecoveredLectureItem.lecture_type));
				
				// Reports the root check result as "Y" or "N".
				params.put("is_rooted", RootUtil.isDeviceRooted() ? "Y" : "N");
				params.put("locale", CommonUtil.getDeviceLanguage(getContext()));
				
				// Sends the time of the original failed attempt so the server can judge the record
				// by that time.
				params.put("err_date", mFailedDate);
				
				params.put("auth_code", "");
				
				/* AP_TYPE에 따른 파라메터 처리 */
				try {
					// The beacon and AP fields are sent only when the stored record has an
					// ap_type.
					if(!TextUtils.isEmpty(mRecoveredLectureItem.ap_type)){
						params.put("ap_type", (mRecoveredLectureItem.ap_type == null ? "" : mRecoveredLectureItem.ap_type));
						params.put("local_name", (mRecoveredLectureItem.local_name == null ? "" : mRecoveredLectureItem.local_name));
						params.put("rssi", (mRecoveredLectureItem.rssi == null ? "" : mRecoveredLectureItem.rssi));
						params.put("tx_power", String.valueOf(mRecoveredLectureItem.tx_power));
						// Battery life is sent only for ap_type "B", using "-1" when it is
						// missing; every other type sends "-1".
						params.put("bc_battery_life", (!TextUtils.isEmpty(mRecoveredLectureItem.ap_type) && mRecoveredLectureItem.ap_type.equalsIgnoreCase("B") ? (mRecoveredLectureItem.bc_battery_life == null ? "-1" : mRecoveredLectureItem.bc_battery_life) : "-1"));
						/* BLE 지원 단말이거나 비콘(B)이면 40 계열, 아니면 30 계열 값을 보낸다. */
						if(getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) || mRecoveredLectureItem.ap_type.equalsIgnoreCase("B")){
							params.put("bc_maddr40", (mRecoveredLectureItem.bc_maddr40 == null ? "" : mRecoveredLectureItem.bc_maddr40));
							params.put("bc_uuid40", (mRecoveredLectureItem.bc_uuid40 == null ? "" : mRecoveredLectureItem.bc_uuid40));
							params.put("bc_major40", String.valueOf(mRecoveredLectureItem.bc_major40));
							params.put("bc_minor40", String.valueOf(mRecoveredLectureItem.bc_minor40));
						} else {
							params.put("bc_maddr30", (mRecoveredLectureItem.bc_maddr30 == null ? "" : mRecoveredLectureItem.bc_maddr30));
							params.put("bc_uuid30", (mRecoveredLectureItem.bc_uuid30 == null ? "" : mRecoveredLectureItem.bc_uuid30));
							params.put("bc_major30", String.valueOf(mRecoveredLectureItem.bc_major30));
							params.put("bc_minor30", String.valueOf(mRecoveredLectureItem.bc_minor30));
						}
						params.put("is_correct_mac", mRecoveredLectureItem.isCorrectMAC);
					}
				} catch(Exception exception){
					ULog.e("[오류] 파라메터 오류 : " + exception.getMessage());
				}

				return params;
			}
		};
		
		mReAttendRequest.setRetryPolicy(mPolicy);
		mRequestQueue.add(mReAttendRequest);
	}
	
	/**
	 * Logs the user out: stored user data and the last update date are cleared, and registration
	 * opens with NEW_TASK and CLEAR_TASK so the back stack is emptied before this activity
	 * finishes.
	 */
	private void tokenInvalidProc(){
		ULog.i("토큰 무효 처리 실시");
		/** 토큰이 만료됨 */
		UserInformation.getInstance(mContext).clearData();
		Setting.getInstance(mContext).setLastUpdateDate(null);
		Intent mIntent = new Intent(mContext, RegistStudActivity.class);
		/** 히스토리에서 완전히 삭제 후 이동 */
		mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(mIntent);
		setLoadingWrapperViewVisibility(View.GONE);
		finish();
	}
	
	/**
	 * A user counts as registered only when student name, token and student number are all
	 * non-empty.
	 */
	private boolean checkAuth(){
		UserInformation mUIn = UserInformation.getInstance(getContext());
		String stdName = mUIn.getStudentName();
		String token = mUIn.getToken();
		String sNumber = mUIn.getsNumber();
		if(!TextUtils.isEmpty(stdName) && !TextUtils.isEmpty(token) && !TextUtils.isEmpty(sNumber)){
			return true;
		}
		return false;
	}
	
	/**
	 * BACK_KEY_DELAY 후 백버튼 컨트롤을 초기상태로 되돌린다.
	 */
	private void startBackKeyTimer(){
		// A new handler is created for each press; its delayed message clears mIsBackPressed once
		// BACK_KEY_DELAY has passed.
		BackKeyTimerHandler mBackKeyTimerHandler = new BackKeyTimerHandler();
		/** BACK_KEY_DELAY 이내에 한번 더 백버튼을 누르면 액티비티가 종료된다 */
		mBackKeyTimerHandler.sendEmptyMessageDelayed(1818, BACK_KEY_DELAY);
	}
	
	/**
	 * 핸들러로 백버튼 확인 딜레이 컨트롤
	 */
	private class BackKeyTimerHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			// Only this message code clears the flag; the timer method above is the only code that
			// posts it.
			if(msg.what == 1818){
				mIsBackPressed = false;
			}
		}
	}
	
	/**
	 * 강제 새로고침 버튼 딜레이 컨트롤
	 */
	private void startRefreshTimer(){
		// Clears mIsRefreshPressed once REFRESH_DELAY has passed, which allows the next manual
		// refresh.
		RefreshTimerHandler mRefreshTimerHandler = new RefreshTimerHandler();
		mRefreshTimerHandler.sendEmptyMessageDelayed(1819, REFRESH_DELAY);
	}
	
	private class RefreshTimerHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			// Only this code, posted by startRefreshTimer, clears the refresh lock.
			if(msg.what == 1819){
				mIsRefreshPressed = false;
			}
		}
	}
}
