/*
 * Dialog button handler that sets the activity's result to RESULT_OK. It does not call finish, so
 * the dialog only records the result.
 */
package jp.co.misarel.kimisaki;

import android.app.Activity;
import android.content.DialogInterface;

class CloseResultClickListener implements DialogInterface.OnClickListener {
	final MainWebViewActivity activity;

	CloseResultClickListener(MainWebViewActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.setResult(Activity.RESULT_OK);
	}
}
