/*
 * Collects a print subscriber's account number and postal code, sends them as JSON to a new
 * PrintSubscription task and shows the publisher's answer in a separate alert. The task is kept in
 * the app's printSubTask, so cancelling the dialog can cancel it. The dialog registers itself as
 * the task's listener: onTaskStart shows progress and disables submit, onMessageDialog shows the
 * answer, and onTaskComplete or onTaskCancel closes the dialog.
 */
package com.torritra.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.torritra.tetb.R;
import com.zalnolin.mazsdk.StreamUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks a print subscriber for the account number and postal code, checks them with
 * PrintSubscription and shows the publisher's answer.
 */
public class PrintSubscriptionDialog extends Dialog implements PrintSubscription.OnPrintSubscriptionListener {

	/**
	 * The activity the dialog was built for; alerts and the renewal page open on it, and its
	 * application holds the running task.
	 */
	private final Activity mActivity;
	private EditText mAccountNumber;
	private EditText mPostalCode;
	private View mSubmit;
	private View mProgress;

	public PrintSubscriptionDialog(Activity activity) {
		super(activity);
		mActivity = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.print_sub_title);
		setContentView(R.layout.print_subscription_dialog);
		mAccountNumber = (EditText) findViewById(R.id.printSubAccountNumber);
		mPostalCode = (EditText) findViewById(R.id.printSubPostalCode);
		mProgress = findViewById(R.id.printSubProgress);
		mSubmit = findViewById(R.id.printSubSubmit);
		mSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		// Cancelling the dialog cancels whatever task the app holds in printSubTask.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				PrintSubscription task = ((MagAppZineApp) mActivity.getApplication()).printSubTask;
				if (task != null) {
					task.cancel(true);
				}
			}
		});
	}

	private void submit() {
		String accountNumber = mAccountNumber.getText().toString().trim();
		String postalCode = mPostalCode.getText().toString().trim();
		// Fields are checked after trimming; if both are empty, only the account number field
		// shows the error. Nothing is sent.
		if (accountNumber.isEmpty() || postalCode.isEmpty()) {
			(accountNumber.isEmpty() ? mAccountNumber : mPostalCode).setError(getContext().getString(R.string.print_sub_required));
			return;
		}

		JSONObject info = new JSONObject();
		try {
			info.put("account_number", accountNumber);
			info.put("postal_code", postalCode);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		MagAppZineApp theApp = (MagAppZineApp) mActivity.getApplication();
		PrintSubscription task = new PrintSubscription(theApp);
		task.setInfo(info);
		task.setOnPrintSubscriptionListener(this);
		// Stored before execute so a cancel from the dialog reaches this task; a later submit
		// replaces it.
		theApp.printSubTask = task;
		task.execute();
	}

	@Override
	public void onTaskStart() {
		mProgress.setVisibility(View.VISIBLE);
		mSubmit.setEnabled(false);
	}

	@Override
	public void onMessageDialog(String title, String msg, final String renewalUrl, boolean showInApp) {
		// Built on the activity, not on this dialog, so the alert is its own window and stays open
		// after this dialog is dismissed.
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity).setTitle(title).setMessage(msg)
				.setPositiveButton(android.R.string.ok, null);
		// A null or empty renewal URL leaves out the renew button.
		if (renewalUrl != null && renewalUrl.length() > 0) {
			builder.setNeutralButton(R.string.print_sub_renew, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					StreamUtils.getInstance().showWebActivity(mActivity, renewalUrl, null, true);
				}
			});
		}
		builder.show();
	}

	@Override
	public void onTaskComplete(boolean finished, boolean success, String title, String message) {
		// Closes the dialog whatever the result; a subclass that overrides this, as the reader's
		// does, must call super to keep that.
		dismiss();
	}

	@Override
	public void onTaskCancel() {
		dismiss();
	}
}
