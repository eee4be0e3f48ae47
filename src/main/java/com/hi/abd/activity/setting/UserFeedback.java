/*
 * Sends the user's free-text feedback to the server and waits for the answer. onClick validates
 * the text and the network, then shows a progress dialog and posts the request built by JsonUtils,
 * with this activity as the callback. onHttpSuccess parses the reply as a CommandRspDto. It acts
 * only on a "FeedbackRsp" command.
 */
package com.hi.abd.activity.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.hi.abd.R;
import com.hi.abd.activity.Base.BaseUIActivity;
import com.hi.abd.activity.Utils;
import com.hi.abd.model.CommandRspDto;
import com.hi.abd.utils.JsonUtils;

/**
 * Sends the user's opinion to the server (Feedback).
 */
public class UserFeedback extends BaseUIActivity {
	private EditText etFeedback;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToMainContainer(R.layout.user_feedback_activity);
		setupFunctionButton(getString(R.string.feedback_send), R.string.feedback_send);
		showButtons(true, false);
		setTitle(getString(R.string.feedback_title));
		etFeedback = (EditText) findViewById(R.id.et_feedback);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.btn_update) {
			String text = etFeedback.getText().toString().trim();
			// Checks run in order: empty text first, then network. Either failure only shows a
			// toast and sends nothing.
			if (TextUtils.isEmpty(text)) {
				Toast.makeText(this, R.string.feedback_empty, Toast.LENGTH_SHORT).show();
			} else if (!Utils.isNetworkAvailable(this)) {
				Toast.makeText(this, R.string.network_err, Toast.LENGTH_SHORT).show();
			} else {
				showProgressDialog();
				JsonUtils.sendAsyncJsonHttp(this, JsonUtils.getFeedbackString(this, text), this);
			}
		}
	}

	@Override
	public void onHttpSuccess(int resultCode, String result) {
		super.onHttpSuccess(resultCode, result);
		// An empty body or the text "error" is ignored here. The progress dialog then stays open,
		// because it is closed only below.
		if (!TextUtils.isEmpty(result) && !result.equalsIgnoreCase("error")) {
			CommandRspDto commandRspDto = new Gson().fromJson(result, CommandRspDto.class);
			if ("FeedbackRsp".equals(commandRspDto.getCommand())) {
				closeProgressDailog();
				// Status 0 after conversion means success, so a toast is shown and the screen
				// closes. Any other status shows the server's cause in a hint dialog and keeps the
				// typed text.
				if (JsonUtils.convertStatus(commandRspDto.getStatus()) == 0) {
					Toast.makeText(this, R.string.feedback_success, Toast.LENGTH_SHORT).show();
					finish();
				} else {
					showHintDialog(commandRspDto.getCause());
				}
			}
		}
	}
}
