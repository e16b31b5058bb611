package nl.obbetix.model;

import android.graphics.Color;

import java.util.HashMap;

import nl.obbetix.logging.UALogger;

import org.json.JSONObject;

/**
 * The app's colours ("colors" in the app definition, "#RRGGBB" or "#AARRGGBB"). A colour that is
 * absent or does not parse gets a default.
 */
public class ColorSchemeModel {

	private static final String TAG = ColorSchemeModel.class.getName();

	private int headerBG;
	private int headerFG;
	private int headerButtonActiveBG;
	private int navBG;
	private int navInacBG;
	private int navInacFG;
	private int logoBG;
	private int contentBG;
	private int contentFG;
	private int buttDefaultBG;
	private int buttDefaultFG;
	private int buttPressedBG;
	private int elementInactFG;

	public ColorSchemeModel(JSONObject colors) {
		headerBG = parse(colors, "header_bg", 0xFF333333);
		headerFG = parse(colors, "header_fg", Color.WHITE);
		headerButtonActiveBG = parse(colors, "header_button_active_bg", Color.WHITE);
		navBG = parse(colors, "nav_bg", 0xFF222222);
		navInacBG = parse(colors, "nav_inac_bg", 0xFF333333);
		navInacFG = parse(colors, "nav_inac_fg", Color.WHITE);
		logoBG = parse(colors, "logo_bg", Color.WHITE);
		contentBG = parse(colors, "content_bg", Color.WHITE);
		contentFG = parse(colors, "content_fg", 0xFF212121);
		buttDefaultBG = parse(colors, "butt_default_bg", 0xFF333333);
		buttDefaultFG = parse(colors, "butt_default_fg", Color.WHITE);
		buttPressedBG = parse(colors, "butt_pressed_bg", Color.BLACK);
		elementInactFG = parse(colors, "element_inact_fg", 0xFF9E9E9E);
	}

	private static int parse(JSONObject colors, String key, int defaultColour) {
		String value = colors == null ? "" : colors.optString(key, "");
		if (value.isEmpty()) {
			return defaultColour;
		}
		try {
			return Color.parseColor(value);
		} catch (IllegalArgumentException e) {
			UALogger.logException(TAG, e, "Bad colour for " + key + ": " + value);
			return defaultColour;
		}
	}

	public int getHeaderBGColour() {
		return headerBG;
	}

	public int getHeaderFGColour() {
		return headerFG;
	}

	public int getHeaderButtonActiveBGColour() {
		return headerButtonActiveBG;
	}

	public int getNavBGColour() {
		return navBG;
	}

	public int getNavInacBGColour() {
		return navInacBG;
	}

	public int getNavInacFGColour() {
		return navInacFG;
	}

	public int getLogoBGColour() {
		return logoBG;
	}

	public int getContentBGColour() {
		return contentBG;
	}

	/**
	 * The content background colour made fully opaque.
	 */
	public int getContentBGColourNoAlpha() {
		return contentBG | 0xFF000000;
	}

	public int getContentFGColour() {
		return contentFG;
	}

	public int getButtDefaultBG() {
		return buttDefaultBG;
	}

	public int getButtDefaultFG() {
		return buttDefaultFG;
	}

	public int getButtPressedBG() {
		return buttPressedBG;
	}

	public int getElemenInactFGColour() {
		return elementInactFG;
	}

	/**
	 * @return the colour's components under the keys "red", "green" and "blue" (0-255).
	 */
	public HashMap<String, Integer> getRgb(int colour) {
		HashMap<String, Integer> rgb = new HashMap<String, Integer>();
		rgb.put("red", Color.red(colour));
		rgb.put("green", Color.green(colour));
		rgb.put("blue", Color.blue(colour));
		return rgb;
	}
}
