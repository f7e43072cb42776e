/*
 * Small wrappers for dialogs: a progress dialog that the caller must show itself, hide and dismiss
 * calls that accept null, and alert dialogs with OK, or OK and Cancel, that are shown as soon as
 * they are built.
 */
package com.selmemex.max.helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.lang.reflect.Field;

public class DialogHelper {
	/** Builds a progress dialog with the message; the caller shows it. */
	public static ProgressDialog showProgressDialog(Context context, String message) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		return dialog;
	}

	/**
	 * hide keeps the dialog for a later show, whereas dismissDialog below removes it.
	 */
	public static void hideDialog(Dialog dialog) {
		if (dialog != null) {
			dialog.hide();
		}
	}

	public static void dismissDialog(Dialog dialog) {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	public static AlertDialog showAlertDialog(Context context, String title, String message,
			DialogInterface.OnClickListener okListener) {
		// A null listener still gives a button, and that button just closes the dialog.
		return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener).show();
	}

	public static AlertDialog showAlertDialog(Context context, String title, String message,
			DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, cancelListener).show();
	}

	/**
	 * Called from a button's listener: false keeps the dialog open after the click, true lets the
	 * button close it. The dialog skips its dismiss while it counts itself as not showing.
	 */
	public static void closeDialogByClickButton(DialogInterface dialog, boolean close) {
		// Sets a private field of Dialog by reflection; any failure is only printed, and the
		// button then closes the dialog as usual.
		try {
			Field field = Dialog.class.getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, close);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
