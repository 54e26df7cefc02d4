/*
 * Builds the About screen. initViews inflates the layout, binds the buttons and shows the app
 * version, and initListeners then wires those buttons, so it depends on initViews having set every
 * field first. The terms and privacy buttons open clause pages under the server root in a language
 * picked from the device locale, and the website button opens a fixed address. All three go
 * through startWebAcvitity. The mail button opens SendMailActivity, and the three social buttons
 * share one listener that offers a plain-text send chooser.
 */
package com.renvovan.rainbowchat.logic.more;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.eva.android.widget.ActivityRoot;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.main.loginimpl.LoginHelper;
import com.renvovan.rainbowchat.logic.sns_friend.SendMailActivity;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.ToolKits;

/**
 * “更多”区功能模块中“关于”功能界面的实现类。
 */
public class AboutActivity extends ActivityRoot
{
	private Button termsBtn = null;
	private Button privacyBtn = null;
	private Button websiteBtn = null;
	private Button mailBtn = null;
	private Button facebookBtn = null;
	private Button twitterBtn = null;
	private Button tumblrBtn = null;
	private TextView versionView = null;
	
	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		// 开启自定义标题栏支持
		this.customeTitleBarResId = R.id.main_about_titleBar;
		// 显示自己的布局
		setContentView(R.layout.main_about);
		
		//** 初始化控件 ** START
		termsBtn = findViewById(R.id.main_about_terms_conditions);
		privacyBtn = findViewById(R.id.main_about_privacy_policy);
		facebookBtn = findViewById(R.id.main_about_facebook);
		twitterBtn = findViewById(R.id.main_about_twitter);
		tumblrBtn = findViewById(R.id.main_about_tumblr);
		websiteBtn = findViewById(R.id.main_about_official_website);
		mailBtn = findViewById(R.id.main_about_mail);
		
		this.versionView = findViewById(R.id.main_about_versionView);
		// The version is shown as name followed by code in parentheses; for example, version name
		// 2.1 with code 21 shows as "2.1(21)".
		this.versionView.setText(LoginHelper.getAPKVersionName()+"("+LoginHelper.getAPKVersionCode()+")");
		
		// 设置标题栏中的标签文本
		this.setTitle(R.string.main_about_title);
		//** 初始化控件 ** END
	}
	
	@Override
	protected void initListeners()
	{
		this.mailBtn.setOnClickListener((v)-> {
			startActivity(new Intent(AboutActivity.this, SendMailActivity.class));
		});
		
		this.termsBtn.setOnClickListener((v)-> {
			// A Simplified Chinese locale selects the _cn page and any other locale gets the
			// default page; the clause pages pass true as the third argument.
			startWebAcvitity(ToolKits.isChinese_SimplifiedChinese()
							?com.renvovan.rainbowchat.SystemConfig.getServerRoot() + "/rainbowchat_pro/clause/agreement_cn.html"
							:com.renvovan.rainbowchat.SystemConfig.getServerRoot() + "/rainbowchat_pro/clause/agreement.html"
							, $$(R.string.main_about_terms_conditions), true);
		});

		this.privacyBtn.setOnClickListener((v)-> {
			startWebAcvitity(ToolKits.isChinese_SimplifiedChinese()
					?com.renvovan.rainbowchat.SystemConfig.getServerRoot() + "/rainbowchat_pro/clause/privacy_cn.html"
					:com.renvovan.rainbowchat.SystemConfig.getServerRoot() + "/rainbowchat_pro/clause/privacy.html"
					, $$(R.string.main_about_privacy_policy), true);
		});
		
		// Unlike the clause pages, the website passes false as the third argument.
		this.websiteBtn.setOnClickListener((v)-> {
			startWebAcvitity("http://www.official-site.example"
							, $$(R.string.main_about_official_website), false);
		});
		
		// One listener instance serves the facebook, twitter and tumblr buttons, so all three
		// behave the same: the chooser lets the user pick the app, and no button targets a
		// particular service.
		View.OnClickListener shareOnClickListener = (v)-> {
			Intent it = new Intent(Intent.ACTION_SEND);
			it.putExtra(Intent.EXTRA_TEXT, "The email subject text");
			it.setType("text/plain");
			startActivity(Intent.createChooser(it, "Choose Share Client"));
		};
		this.facebookBtn.setOnClickListener(shareOnClickListener);
		this.twitterBtn.setOnClickListener(shareOnClickListener);
		this.tumblrBtn.setOnClickListener(shareOnClickListener);
	}
	
	/**
	 * Only wraps IntentFactory; forSafe is passed through without being read here.
	 */
	private void startWebAcvitity(String url, String title, boolean forSafe)
	{
		startActivity(IntentFactory.createCommonWebActivity2Intent(this, url, title, forSafe));
	}
}
