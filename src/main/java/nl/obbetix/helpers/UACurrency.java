package nl.obbetix.helpers;

import android.content.Context;

import java.text.DecimalFormat;

import nl.obbetix.model.UAModel;

public abstract class UACurrency
{
	/**
	 * Puts the currency symbol and a space before the amount, with exactly two decimals, e.g. 3.5
	 * becomes "<symbol> 3.50".
	 */
	public static String getFormattedCurrency( Context context, double amount )
	{

		DecimalFormat decimalFormat = new DecimalFormat( "0.00" );
		String formattedPrice;

		formattedPrice =
				UAModel.getInstance( context ).getCurrencyModel().getCurrencySymbol() + " " +
				decimalFormat.format( amount );

		return formattedPrice;
	}

	/**
	 * A string that does not parse as a number is shown unchanged after the symbol, e.g. "n/a"
	 * gives "<symbol> n/a".
	 */
	public static String getFormattedCurrency( Context context, String amount )
	{
		String formattedPrice;
		try
		{
			Double amountDouble = Double.parseDouble( amount );

			DecimalFormat decimalFormat = new DecimalFormat( "0.00" );
			formattedPrice =
					UAModel.getInstance( context ).getCurrencyModel().getCurrencySymbol() + " " +
					decimalFormat.format( amountDouble );
		}
		catch( NumberFormatException e )
		{
			/* This may occur if we couldn't parse a certain amount to a double value, so we fall
			 * back to
			 * displaying the amount itself using the currency symbol from UAModel.
			 */
			formattedPrice =
					UAModel.getInstance( context ).getCurrencyModel().getCurrencySymbol() + " " +
					amount;
		}

		return formattedPrice;
	}
}
