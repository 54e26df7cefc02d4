/*
 * Validates the address typed by the user, then hands the address, subject and body to whatever
 * installed app handles mailto: links. The screen closes once that app has been started; it stays
 * open when the address is invalid or no app can take the request.
 */
package com.renvovan.rainbowchat.logic.sns_friend;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.eva.android.ToolKits;
import com.eva.android.widget.ActivityRoot;
import com.eva.android.widget.WidgetUtils;
import com.renvovan.rainbowchat.R;

/**
 * Mail composing screen: address, subject and text are handed to the device's mail app
 * (ACTION_SENDTO with a mailto: address), which sends it.
 */
public class SendMailActivity extends ActivityRoot
{
	private EditText toEdit = null;
	private EditText subjectEdit = null;
	private EditText contentEdit = null;
	private Button sendBtn = null;

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		this.customeTitleBarResId = R.id.send_mail_titleBar;
		setContentView(R.layout.send_mail_activity);
		setTitle(R.string.send_mail_title);

		toEdit = findViewById(R.id.send_mail_toEdit);
		subjectEdit = findViewById(R.id.send_mail_subjectEdit);
		contentEdit = findViewById(R.id.send_mail_contentEdit);
		sendBtn = findViewById(R.id.send_mail_sendBtn);
	}

	@Override
	protected void initListeners()
	{
		sendBtn.setOnClickListener((v) -> {
			String to = toEdit.getText().toString().trim();
			// The address is trimmed before checking, and an invalid one is flagged on the field
			// itself. Nothing is sent in that case.
			if(!ToolKits.isEmail(to))
			{
				toEdit.setError($$(R.string.send_mail_to_invalid));
				return;
			}

			// The address is URI-encoded into the mailto: link and also passed in EXTRA_EMAIL as a
			// one-element array. Apps that read either form then see the recipient.
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(to)));
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
			intent.putExtra(Intent.EXTRA_SUBJECT, subjectEdit.getText().toString());
			intent.putExtra(Intent.EXTRA_TEXT, contentEdit.getText().toString());
			// resolveActivity returns null when no installed activity accepts ACTION_SENDTO with
			// this URI. Starting the intent anyway would throw, so a warning toast is shown
			// instead.
			if(intent.resolveActivity(getPackageManager()) == null)
			{
				WidgetUtils.showToast(this, $$(R.string.send_mail_no_mail_app), WidgetUtils.ToastType.WARN);
				return;
			}
			startActivity(intent);
			// This screen is closed after the hand-off, so leaving the mail app does not bring the
			// filled-in form back.
			finish();
		});
	}
}
