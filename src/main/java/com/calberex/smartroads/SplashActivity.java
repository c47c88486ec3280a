/*
 * Shows the splash layout, then posts a message delayed by 2000 ms that opens BumpActivity and
 * finishes this screen. onDestroy removes any pending message, so leaving the splash early does
 * not launch the next screen.
 */
package com.calberex.smartroads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class SplashActivity extends Activity {
	private final static int MSG_CONTINUE = 1234;
	private final static long DELAY = 2000;
	
	private final Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_CONTINUE : 
				_continue();
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		mHandler.sendEmptyMessageDelayed(MSG_CONTINUE, DELAY);
	}
	
	@Override
	protected void onDestroy() {
		mHandler.removeMessages(MSG_CONTINUE);
		super.onDestroy();
	}
	
	private void _continue(){
		startActivity(new Intent(this,BumpActivity.class));
		finish();
	}

}
