package nl.obbetix.model;

import org.json.JSONObject;

/**
 * The app's optional features ("features" in the app definition).
 */
public class FeaturesModel {

	private ShareOptions shareOptions;

	public FeaturesModel(JSONObject features) {
		JSONObject share = features.optJSONObject("share");
		if (share != null) {
			shareOptions = new ShareOptions(share);
		}
	}

	/**
	 * @return the share options, or null when the app definition names none.
	 */
	public ShareOptions getShareOptions() {
		return shareOptions;
	}

	/**
	 * Which ways of sharing the app allows ("features.share"); an absent one is not allowed.
	 */
	public static class ShareOptions {

		private boolean email;
		private boolean twitter;
		private boolean sms;
		private boolean facebook;

		public ShareOptions(JSONObject share) {
			email = share.optBoolean("email", false);
			twitter = share.optBoolean("twitter", false);
			sms = share.optBoolean("sms", false);
			facebook = share.optBoolean("facebook", false);
		}

		public boolean canShareEmail() {
			return email;
		}

		public boolean canShareTwitter() {
			return twitter;
		}

		public boolean canShareSms() {
			return sms;
		}

		public boolean canShareFacebook() {
			return facebook;
		}
	}
}
