/*
 * Shows messages to the user: two alert dialogs built with the ldialogs CustomDialog in the app's
 * stored font, and two Snackbars. One Snackbar uses the colour scheme's header colours and the
 * other is white on red. The dialogs report the chosen button to an optional Handler, and the
 * Snackbar methods replace non-positive durations before showing. Font and colours come from app
 * state through UAFont and UAModel.
 */
package nl.obbetix.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;

import nl.obbetix.logging.UALogger;
import nl.obbetix.model.ColorSchemeModel;
import nl.obbetix.model.UAModel;

import uk.me.lewisdeane.ldialogs.BaseDialog;
import uk.me.lewisdeane.ldialogs.CustomDialog;

public abstract class UAMessage {

	private static final String TAG = UAMessage.class.getName();

	/**
	 * Single-button alert. The Handler, if not null, receives one Message with arg1 1 for confirm
	 * or -1 for cancel. dispatchMessage calls it straight away on the click's thread instead of
	 * queueing it.
	 */
	public static void showAlert( Context context, String title, String message,
	                              String buttonText, final Handler handler )
	{
		Typeface tf;
		// The stored font path is read twice, once to test and once to load. With none stored, the
		// system default typeface is used.
		if( UAFont.getFontName( context ) != null )
		{
			tf = Typeface.createFromAsset( context.getAssets(), UAFont.getFontName( context ) );
		}
		else
		{
			tf = Typeface.DEFAULT;
		}

		CustomDialog.Builder builder = new CustomDialog.Builder( context, title, buttonText );
		builder.content( message );
		builder.darkTheme( false );
		builder.typeface( tf );
		builder.titleAlignment( BaseDialog.Alignment.LEFT );
		builder.titleColor( Color.BLACK );
		builder.contentColor( Color.GRAY );
		builder.positiveColor( Color.parseColor( "#004000" ) );
		builder.rightToLeft( false );        //Enables right to left positioning of the buttons.

		final CustomDialog customDialog = builder.build();
		// A plain new Message, not one taken from the Handler's pool, so its target is unset;
		// dispatchMessage does not need one.
		final Message msg = new Message();

		customDialog.setClickListener( new CustomDialog.ClickListener() {
			@Override
			public void onConfirmClick() {
				customDialog.dismiss();
				msg.arg1 = 1;
				if( handler != null )
				{
					handler.dispatchMessage( msg );
				}
			}

			@Override
			public void onCancelClick() {
				customDialog.dismiss();
				msg.arg1 = -1;
				if( handler != null )
				{
					handler.dispatchMessage( msg );
				}
			}

		} );
		customDialog.show();
	}

	/**
	 * Two-button variant: buttonText labels the confirm button and buttonText2 a red cancel
	 * button, with the same 1 or -1 result as the single-button alert.
	 */
	public static void showAlert( Context context, String title, String message,
	                              String buttonText, final String buttonText2, final Handler handler )
	{
		Typeface tf;
		if( UAFont.getFontName( context ) != null )
		{
			tf = Typeface.createFromAsset( context.getAssets(), UAFont.getFontName( context ) );
		}
		else
		{
			tf = Typeface.DEFAULT;
		}

		final Message msg = new Message();

		CustomDialog.Builder builder = new CustomDialog.Builder( context, title, buttonText );
		builder.content( message );
		builder.darkTheme( false );
		builder.negativeText( buttonText2 );
		builder.negativeColor( Color.parseColor( "#ff0000" ) );
		builder.typeface( tf );
		builder.titleAlignment( BaseDialog.Alignment.LEFT );
		builder.titleColor( Color.BLACK );
		builder.contentColor( Color.GRAY );
		builder.positiveColor( Color.parseColor( "#004000" ) );
		builder.rightToLeft( false );        //Enables right to left positioning of the buttons.

		final CustomDialog customDialog = builder.build();

		customDialog.setClickListener( new CustomDialog.ClickListener() {
			@Override
			public void onConfirmClick() {
				customDialog.dismiss();
				msg.arg1 = 1;
				if( handler != null )
				{
					handler.dispatchMessage( msg );
				}
			}

			@Override
			public void onCancelClick() {
				customDialog.dismiss();
				msg.arg1 = -1;
				if( handler != null )
				{
					handler.dispatchMessage( msg );
				}
			}

		} );
		customDialog.show();
	}

	/**
	 * Non-positive durations are replaced by the library's LENGTH_LONG duration, with a log line.
	 * The context must be an Activity, because it is cast for SnackbarManager.
	 */
	public static void showSnackbar( Context context, String text, long duration )
	{
		if( duration <= 0 )
		{
			UALogger.log( TAG,
			              "Snackbar length must be greater than 0, re-setting to '" +
			              Snackbar.SnackbarDuration.LENGTH_LONG.getDuration() + "'!" );
			duration = Snackbar.SnackbarDuration.LENGTH_LONG.getDuration();
		}

		// Text and background take the header foreground and background colours of the current
		// colour scheme.
		ColorSchemeModel colorSchemeModel =
				UAModel.getInstance( context ).getColorSchemeModel();

		SnackbarManager.show(
				Snackbar.with( context )
				        .text( text )
				        .textColor( colorSchemeModel.getHeaderFGColour() )
				        .color( colorSchemeModel.getHeaderBGColour() )
				        .duration( duration ),
				(Activity) context );
	}

	/**
	 * Same duration rule as showSnackbar, but with fixed white text on red, independent of the
	 * colour scheme.
	 */
	public static void showErrorSnackbar( Context context, String text, long duration )
	{
		if( duration <= 0 )
		{
			UALogger.log( TAG,
			              "Snackbar duration must be greater than 0, re-setting to '" +
			              Snackbar.SnackbarDuration.LENGTH_LONG.getDuration() + "'!" );
			duration = Snackbar.SnackbarDuration.LENGTH_LONG.getDuration();
		}

		SnackbarManager.show(
				Snackbar.with( context )
				        .text( text )
				        .textColor( Color.WHITE )
				        .color( Color.RED )
				        .duration( duration ),
				(Activity) context );

	}

}
