/*
 * Shows one web page in a WebView under a title; the address, title and link mode come from the
 * launching intent, and initViews depends on initDataFromIntent having filled those fields first.
 */
package com.renvovan.rainbowchat.logic.more;

import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.eva.android.widget.ActivityRoot;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.util.ArrayList;

/**
 * 网页浏览界面（条款、隐私政策、帮助等）.
 */
public class CommonWebActivity2 extends ActivityRoot
{
	private String url = null;
	private String title = null;
	/**
	 * True makes shouldOverrideUrlLoading claim every in-page navigation without loading it, so
	 * only the first address is shown; false lets the WebView follow links itself.
	 */
	private boolean forSafe = true;

	@Override
	protected void initDataFromIntent()
	{
		// The list holds the address, title and link mode at positions 0, 1 and 2.
		ArrayList<Object> datas = IntentFactory.parseCommonWebActivity2Intent(getIntent());
		url = (String) datas.get(0);
		title = (String) datas.get(1);
		forSafe = (Boolean) datas.get(2);
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		this.customeTitleBarResId = R.id.common_web_activity2_titleBar;
		setContentView(R.layout.common_web_activity2);
		setTitle(title);

		WebView webView = findViewById(R.id.common_web_activity2_webView);
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
			{
				// 安全模式下只浏览指定网址，页面内的其它链接不打开
				return forSafe;
			}
		});
		// A null address leaves the WebView blank.
		if (url != null)
			webView.loadUrl(url);
	}
}
