/*
 * Runs as a full-screen activity that connects to the QuMi points service and, on every resume,
 * shows a dialog with the current point balance. The dialog's positive button opens the offer
 * wall. Pressing Back in the dialog, or any key in the activity, finishes it. Earned points come
 * back through the notify callback, which adds them and logs whether the new total passes 66.
 */
package com.melbetor.gamesds4.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.misaza.qumi.QuMiEarnPointsNotify;
import com.misaza.qumi.QuMiOfConnect;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

public class KKActivity extends Activity implements QuMiEarnPointsNotify {
	
	TextView pointView;

	int points = 0;
	private AlertDialog alert;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,    
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);
		    setContentView(R.layout.main);
		
		QuMiOfConnect.ConnectQuMi(this, "YOUR_QUMI_APP_ID", "YOUR_QUMI_APP_SECRET");
	}
	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs after returning from the offer wall, so a fresh dialog with the
		// updated balance is built each time.
		showWal();
	}
	@Override
	protected void onStop() {
		super.onStop();
		
	}
	
	DialogInterface.OnKeyListener key = new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// The dialog is dismissed before finishing so its window does not outlive the
				// activity.
				alert.dismiss();  
				finish();
			}
			return false;
		}

	};
	
	DialogInterface.OnClickListener dialog = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == AlertDialog.BUTTON_POSITIVE) {
				//获取积分：打开积分墙
				QuMiOfConnect.getQumiConnectInstance().showOffers();
			}
		}
	};
	
	public void showWal(){
		MobclickAgent.onError(this);
		MobclickAgent.onResume(this);
		UmengUpdateAgent.update(this);
		// The balance is read before the dialog is built, so the title shows it.
		points = QuMiOfConnect.getQumiConnectInstance().showpoints();
		alert = new AlertDialog.Builder(this).setTitle("当前金币是：" + points)
			.setMessage("首次运行需69金币激活游戏《" + getString(R.string.app_name) + "》永久免费")
			.setPositiveButton("免费获取金币", dialog).setOnKeyListener(key)
			.create();
		alert.show();
	}
	public void data(){}

	/**
	 * 积分墙的积分回调：加上获得的积分，并按加后的总积分判断是否解锁
	 */
	@Override
	public void earnedQuMiPoints(int pointsNum) {
		    Log.i("earnedQuMiPoints", "you've just earned " + pointsNum + " points!");
		    
			// awardPoints returns the new total, for example 60 plus 10 gives 70, which is above
			// 66 and takes the unlock branch.
			int afterPoint = QuMiOfConnect.getQumiConnectInstance().awardPoints(pointsNum);
			
			//积分达到解锁关卡要求
			if(afterPoint > 66) {
				Log.i("notice", "积分够了，解锁关卡or操作权限，积分 = " + afterPoint);
			} 
			else {
				Log.i("failed", "积分不够，继续加油努力");
			}
		
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key, not only Back, closes the activity.
		finish();
		return false;
	}
}
