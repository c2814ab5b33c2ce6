/*
 * Shows a full-screen welcome image that fades in, then hands control to onWelcomeFinished once
 * the animation ends.
 */
package com.brivolix.app.act.welcome;

import android.os.Bundle;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brivolix.app.MyActivityProtocol;

public class WelcomeAct extends MyActivityProtocol {
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(this.getResourceId("layout", "app_act_welcome"));
		// Hides the status bar for the welcome screen.
		_this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		LinearLayout bg = (LinearLayout)findViewById(this.getResourceId("id", "welcome_bg"));
		bg.setBackground(getResources().getDrawable(this.getResourceId("drawable", "app_welcome_bg")));
		
		ImageView img = (ImageView)findViewById(this.getResourceId("id", "welcome_top"));
		img.setImageDrawable(getResources().getDrawable(this.getResourceId("drawable", "app_welcome_top")));
		
		// Fades from transparent to opaque over 1000 ms after a 500 ms delay, so onWelcomeFinished
		// fires about 1.5 s after the animation starts.
		AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
		aa.setStartOffset(500);
		aa.setDuration(1000);
		aa.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				// Runs when the fade completes; it is the only way on from this screen in this
				// class.
				WelcomeAct.this.onWelcomeFinished();
		    }
		});
		img.startAnimation(aa);
    }
}
