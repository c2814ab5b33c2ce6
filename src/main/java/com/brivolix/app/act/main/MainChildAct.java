/*
 * Shows a web page in a child screen with a toolbar. The intent supplies the URL, the parameters
 * and a fixed title, which are stored in inherited fields before the superclass onCreate runs. The
 * toolbar back button and the hardware back key step back through the web history, or finish the
 * screen when there is none; the close button always finishes it. The page's own title fills the
 * toolbar only when no title came in the intent.
 */
package com.brivolix.app.act.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * 子窗口
 */
@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
public class MainChildAct extends MainAct {
	private TextView titleView = null;
	private String title = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	// The inherited layout, URL and parameter fields are filled before super.onCreate is
    	// called, so anything that reads them during that call sees the intent values instead of
    	// their defaults.
    	layoutResId = getResourceId("layout", "app_act_main_child");
    	
    	Intent intent = getIntent();
    	webUrl = intent.getStringExtra("web_url");
    	webParams = intent.getStringExtra("web_params");
    	title = intent.getStringExtra("title");
    	
		super.onCreate(savedInstanceState);
		
		/**
		 * 顶部工具栏
		 */
		// 返回按钮
		Button actionbarBtnLeft = (Button) findViewById(getResourceId("id", "actionbar_btn_left"));
		actionbarBtnLeft.setBackgroundDrawable(getResources().getDrawable(getResourceId("drawable", "app_common_actionbar_btn_back")));
		actionbarBtnLeft.setVisibility(View.VISIBLE);
		actionbarBtnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back steps one page back in the web history and closes the screen once no
				// history is left; when webView is null the tap does nothing.
				if(webView != null) {
					if(webView.canGoBack()) {
						webView.goBack();
					}
					else {
						MainChildAct.this.finish();
					}
				}
			}
		});
		
		// 关闭按钮
		Button actionbarBtnRight = (Button) findViewById(getResourceId("id", "actionbar_btn_right"));
		actionbarBtnRight.setBackgroundDrawable(getResources().getDrawable(getResourceId("drawable", "app_common_actionbar_btn_close")));
		actionbarBtnRight.setVisibility(View.VISIBLE);
		actionbarBtnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainChildAct.this.finish();
			}
		});
		
		
		// 标题
		this.titleView = (TextView)findViewById(getResourceId("id", "actionbar_name"));
		this.titleView.setText(this.title);
		
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Mirrors the toolbar back button. Every branch returns false, and the superclass handler
		// is never called.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(webView != null) {
				if(webView.canGoBack()) {
					webView.goBack();
				}
				else {
					MainChildAct.this.finish();
				}
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			return false;
		}
		return false;
	}
	
	@Override
	protected void onPageTitleReceived(String title) {
		// A title passed in the intent wins; the page's own title is shown only when that extra
		// was missing (null) or empty.
		if(this.title == null || "".equals(this.title)) {
			this.titleView.setText(title);
		}
	}
}
