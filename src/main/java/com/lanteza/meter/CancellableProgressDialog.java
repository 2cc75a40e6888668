/*
 * Shows a horizontal progress dialog with a Cancel button and reports to a ProgressCallback.
 * Cancel calls onCancel, and shortly after showing, a delayed task calls onShowDelayed if a
 * callback is still set. Any dismissal runs safeRelease, which drops the callback and cancels
 * pending delayed work. The callback must therefore be set before show for the delayed call to be
 * scheduled.
 */
package com.lanteza.meter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

final class CancellableProgressDialog extends SafeProgressDialog
{
	CancellableProgressDialog(Context context)
	{
		super(context);
		this.initTask();
	}

	private void initTask()
	{
		this.task = new DelayedRunner();
	}

	@Override
	void safeRelease()
	{
		// Clearing the callback first makes a delayed invoke that still runs do nothing.
		this.callback = null;

		if (this.task != null)
		{
			this.task.cancelAll();
			this.task = null;
		}
		super.safeRelease();
	}

	void setCallback(ProgressCallback callback)
	{
		this.callback = callback;
	}

	void setMaxProgress(Integer max)
	{
		// A null max hides the number text instead of setting a limit.
		if (max != null)
			this.setMax(max);
		else
			this.setProgressNumberFormat(null);
	}

	@Override
	public void show()
	{
		Context context = this.contextOrNull();
		if (context == null) return;
		// show works only once; later calls, and calls with no context, return early.
		if (this.shown) return;
		this.shown = true;

		this.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		this.setButton(DialogInterface.BUTTON_NEGATIVE, AppUtils.localize("Cancel"), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (task != null)
				{
					// Pending delayed work is cancelled before onCancel, so onShowDelayed cannot
					// follow a cancel.
					task.cancelAll();
					task = null;
				}
				if (callback != null)
					callback.onCancel();
				dismiss();
			}
		});
		this.setOnShowListener(new OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				if (callback != null)
				{
					// The 1.0 delay is passed to DelayedRunner; the callback is checked again
					// when it fires in case the dialog was cancelled meanwhile.
					task.postDelayed(1.0, new DelayedRunner.Callback()
					{
						@Override
						void invoke(Object data)
						{
							if (callback != null)
								callback.onShowDelayed();
						}
					});
				}
			}
		});
		this.setOnDismissListener(new OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				safeRelease();
			}
		});

		super.show();
	}

	////////////////////////////////////////////////////////////////////////////////

	abstract static class ProgressCallback
	{
		abstract void onCancel();

		void onShowDelayed()
		{
		}
	}

	////////////////////////////////////////////////////////////////////////////////

	private ProgressCallback callback;

	private DelayedRunner task;

	private boolean shown;
}
