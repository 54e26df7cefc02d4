package com.renvovan.rainbowchat.logic.more;

import android.os.Bundle;

import com.eva.android.widget.ActivityRoot;
import com.renvovan.rainbowchat.R;

/**
 * The assistant ("help") screen opened from the assistant item of the messages tab: a title and
 * the help text.
 */
public class HelpActivity extends ActivityRoot
{
	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		this.customeTitleBarResId = R.id.help_activity_titleBar;
		setContentView(R.layout.help_activity);
		setTitle(R.string.help_activity_title);
	}
}
