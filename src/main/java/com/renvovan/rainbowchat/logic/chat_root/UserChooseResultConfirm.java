package com.renvovan.rainbowchat.logic.chat_root;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_root.model.ContactMeta;

/**
 * The dialog shown after a contact card was chosen in a chat: who it goes to (head and name),
 * the card, and a note to send after it. It shows itself when constructed.
 */
public abstract class UserChooseResultConfirm
{
	private Dialog dialog = null;

	/**
	 * @param toName name of the chat's peer (or group)
	 * @param toId uid of the chat's peer (or gid)
	 * @param contact the chosen card
	 */
	public UserChooseResultConfirm(Activity parentActivity, String toName, String toId, ContactMeta contact)
	{
		dialog = new Dialog(parentActivity, R.style.MyDialog);
		dialog.setContentView(R.layout.chatting_user_choose_result_confirm);

		loadHeadIcon((ImageView)dialog.findViewById(R.id.chatting_user_choose_result_confirm_headView));
		((TextView)dialog.findViewById(R.id.chatting_user_choose_result_confirm_nameView)).setText(toName == null ? toId : toName);
		((TextView)dialog.findViewById(R.id.chatting_user_choose_result_confirm_contactView)).setText(
				parentActivity.getString(R.string.chat_contact_confirm_card
						, contact == null ? "" : contact.getNickName() + " (UID: " + contact.getUid() + ")"));

		final EditText toSay = dialog.findViewById(R.id.chatting_user_choose_result_confirm_sayEdit);
		dialog.findViewById(R.id.chatting_user_choose_result_confirm_okBtn).setOnClickListener((v) -> {
			dialog.dismiss();
			doClickOK(toSay.getText().toString());
			afterClickOK(toSay);
		});
		dialog.findViewById(R.id.chatting_user_choose_result_confirm_cancelBtn).setOnClickListener((v) -> {
			dialog.dismiss();
			doClickCancel(toSay);
		});
		dialog.show();
	}

	/** Shows the peer's (or group's) picture */
	protected abstract void loadHeadIcon(ImageView toImageView);

	/** Sends the card, then the note when there is one */
	protected abstract void doClickOK(String toSayContent);

	/** Runs after doClickOK */
	protected abstract void afterClickOK(EditText toSay);

	protected abstract void doClickCancel(EditText toSay);
}
