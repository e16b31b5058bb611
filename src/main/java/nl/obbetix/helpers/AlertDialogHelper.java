/*
 * Stores a message and up to three labelled buttons with their listeners through setDialogButtons,
 * then builds a support AlertDialog from them when the DialogFragment creates its dialog.
 */
package nl.obbetix.helpers;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Alert with a message and up to three buttons (positive, negative, neutral), shown as a
 * DialogFragment with show(FragmentManager, tag). A button is added only when its text is given.
 */
public class AlertDialogHelper extends DialogFragment
{
	private String message;
	private String positiveText;
	private DialogInterface.OnClickListener positiveListener;
	private String negativeText;
	private DialogInterface.OnClickListener negativeListener;
	private String neutralText;
	private DialogInterface.OnClickListener neutralListener;

	/**
	 * Call this before show, since onCreateDialog reads these fields. A null text leaves its
	 * button out, while a null listener still gives a button that only closes the dialog.
	 */
	public void setDialogButtons( String message,
	                              String positiveText,
	                              DialogInterface.OnClickListener positiveListener,
	                              String negativeText,
	                              DialogInterface.OnClickListener negativeListener,
	                              String neutralText,
	                              DialogInterface.OnClickListener neutralListener )
	{
		this.message = message;
		this.positiveText = positiveText;
		this.positiveListener = positiveListener;
		this.negativeText = negativeText;
		this.negativeListener = negativeListener;
		this.neutralText = neutralText;
		this.neutralListener = neutralListener;
	}

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState )
	{
		// getActivity is the host activity, so the fragment must be attached, as it is when the
		// framework calls onCreateDialog.
		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
		builder.setMessage( message );
		if( positiveText != null )
		{
			builder.setPositiveButton( positiveText, positiveListener );
		}
		if( negativeText != null )
		{
			builder.setNegativeButton( negativeText, negativeListener );
		}
		if( neutralText != null )
		{
			builder.setNeutralButton( neutralText, neutralListener );
		}
		// The dialog is returned unshown; DialogFragment shows and dismisses it.
		return builder.create();
	}
}
