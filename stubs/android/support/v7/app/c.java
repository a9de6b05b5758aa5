// Stands in for the support library's AlertDialog (appcompat) under its shrunk name c; hands on to the platform's.
package android.support.v7.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Shrunk AlertDialog.
 */
public class c {
	/**
	 * Shrunk AlertDialog.Builder: title, message, view, OK and Cancel buttons and a cancel listener.
	 */
	public static class a {
		/** Shrunk AlertParams: a is the context, f the title */
		public static class Params {
			public final Context a;
			public CharSequence f;

			Params(Context context) {
				a = context;
			}
		}

		public final Params a;

		private final AlertDialog.Builder builder;

		public a(Context context) {
			a = new Params(context);
			builder = new AlertDialog.Builder(context);
		}

		/** Set the message */
		public a b(CharSequence message) {
			builder.setMessage(message);
			return this;
		}

		/** Add the OK button */
		public a a(DialogInterface.OnClickListener listener) {
			builder.setPositiveButton(android.R.string.ok, listener);
			return this;
		}

		/** Add the Cancel button */
		public a b(DialogInterface.OnClickListener listener) {
			builder.setNegativeButton(android.R.string.cancel, listener);
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener) {
			builder.setOnCancelListener(listener);
			return this;
		}

		/** Set the content view */
		public a a(View view) {
			builder.setView(view);
			return this;
		}

		/** Create the dialog with the title in a.f */
		public Dialog a() {
			return builder.setTitle(a.f).create();
		}
	}
}
