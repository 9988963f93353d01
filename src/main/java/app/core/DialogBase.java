/*
 * Base dialog that registers itself as click, key and cancel listener with do-nothing handlers;
 * subclasses override only the ones they need.
 */
package app.core;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;

public class DialogBase extends Dialog implements View.OnClickListener, View.OnKeyListener, DialogInterface.OnCancelListener {
	protected DialogBase(Context context) {
		super(context);
	}
	@Override
	public void onCancel(DialogInterface dialog) {

	}
	@Override
	public void onClick(View view) {
	}
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		// Returning false leaves every key event unconsumed, so the default key handling still
		// runs.
		return false;
	}
}
