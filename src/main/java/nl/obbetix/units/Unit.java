/*
 * Abstract base for the app's screen fragments ("units"). It gives subclasses lazily cached access
 * to the shared models, preferences, language strings and a reusable progress dialog. The unit
 * model is read from the fragment arguments in onCreate and put back into every fragment opened
 * through navigateTo. It also styles screens from the colour scheme and background URL, builds
 * share option lists and action bar icons. The static rootView is shared by every unit instance
 * and must be assigned before setNavigationParams, setBackgroundColour or the no-argument
 * setBackground run.
 */
package nl.obbetix.units;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.amulyakhare.textdrawable.TextDrawable;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;

import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.Template;
import nl.obbetix.custom.Fontastic;
import nl.obbetix.custom.UAEditText;
import nl.obbetix.custom.UATextView;
import nl.obbetix.helpers.UAMessage;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.ColorSchemeModel;
import nl.obbetix.model.FeaturesModel;
import nl.obbetix.model.ResourcesModel;
import nl.obbetix.model.UALanguage;
import nl.obbetix.model.UAModel;
import nl.obbetix.model.UnitItem;
import nl.obbetix.model.UnitModelManager;
import nl.obbetix.model.UserModel;

/**
 * Subclasses supply initUnit; nothing in this class calls it, so subclasses decide when it runs.
 */
public abstract class Unit extends Fragment {

    /**
     * Tag passed to UALogger when a caught exception is logged.
     */
    private static final String TAG = Unit.class.getName();

    /**
     * Both are set in onCreate, so the preference getters return null before then.
     */
    private SharedPreferences preferences;
    /**
     * A single editor is kept for the unit's lifetime; changes made through it persist only once a
     * caller commits or applies them.
     */
    private SharedPreferences.Editor editor;

    /**
     * These six model references start null and are filled on first use by their getters, so
     * subclasses should use the getters rather than the fields.
     */
    private UnitModelManager unitModelManager;
    private UAModel uaModel;
    private ResourcesModel rModel;
    private ColorSchemeModel csModel;
    private UALanguage language;
    private UserModel userModel;

    /**
     * Stays null when the arguments carry no "unit_model" entry, and navigateTo then forwards that
     * null.
     */
    private UnitItem unitItem;

    // Picasso holds a target weakly: the background images' targets are kept here for the unit.
    private ArrayList<Target> backgroundTargets = new ArrayList<Target>();

    /**
     * One dialog per unit, built by initProgressLoader and reused by showLoader and hideLoader.
     */
    private ProgressDialog dialog;

    /**
     * Static, so assigning it in one unit replaces it for every other unit instance as well.
     */
    protected static View rootView;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle;

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        editor = preferences.edit();

        bundle = getArguments();

        // The unit model arrives under "unit_model". navigateTo always writes it there, so each
        // screen reached through navigateTo gets its opener's, and the title is set from it; a
        // root opened without one passes on none.
        if (bundle != null) {
            if(bundle.getParcelable("unit_model") != null) {
                unitItem = bundle.getParcelable("unit_model");
                setUnitTitle(unitItem.getName());
            }
        }

        // The dialog is built here so later calls reuse it; hideLoader dismisses only a dialog
        // that is showing.
        initProgressLoader();
        hideLoader();
    }

    /**
     * Pushes the root view down by the action bar height while keeping its other margins. The root
     * view's layout params must be MarginLayoutParams, or the cast throws.
     */
    protected void setNavigationParams(){
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) rootView.getLayoutParams();
        params.setMargins(params.leftMargin,
                (int) getResources().getDimension(R.dimen.abc_action_bar_default_height_material),
                params.rightMargin,
                params.bottomMargin);
        rootView.setLayoutParams(params);
    }

    protected abstract void initUnit();

    /**
     * May be null, as described at the unitItem field.
     */
    protected UnitItem getUnitModel() {
        return unitItem;
    }

    /**
     * The first call fetches the UAModel singleton for the activity; later calls reuse it. The
     * getters below take their models from it the same way.
     */
    protected UAModel getUAModel(){
        if(uaModel == null) {
            uaModel = UAModel.getInstance(getActivity());
        }

        return uaModel;
    }

    protected UnitModelManager getUnitModelManager(){
        if(unitModelManager == null){
            unitModelManager = getUAModel().getUnitModelManager();
        }

        return unitModelManager;
    }

    protected ResourcesModel getResourcesModel(){
        if(rModel == null){
            rModel = getUAModel().getResourcesModel();
        }

        return rModel;
    }

    protected ColorSchemeModel getColorSchemeModel(){
        if(csModel == null){
            csModel = getUAModel().getColorSchemeModel();
        }

        return csModel;
    }

    protected UALanguage getUALanguage(){
        if(language == null){
            language = getUAModel().getLanguage();
        }

        return language;
    }

    /**
     * Unlike the other model getters, this one fetches its own singleton instead of going through
     * UAModel.
     */
    protected UserModel getUserModel(){
        if(userModel == null){
            userModel = UserModel.getInstance(getActivity());
        }

        return userModel;
    }

    /**
     * Builds the dialog only once; setCancelable(true) lets the user dismiss it with the back key.
     */
    private void initProgressLoader() {
        if(dialog == null) {
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage(
                    getResources().getString(R.string.general_loading) + "..."
            );
            dialog.setIndeterminate(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(true);
        }
    }

    /**
     * Shows a one-button alert whose title, text and button label come from the demo entries of
     * the current language.
     */
    protected void showDemoUnsupportedMessage(){
        UAMessage.showAlert(
                getActivity(),
                getLanguageString(UALanguage.UALang.demo_alert_functionality_error_title_label),
                getLanguageString(UALanguage.UALang.demo_alert_functionality_error_text_label),
                getLanguageString(UALanguage.UALang.demo_alert_functionality_error_button_label),
                null
        );
    }

    /**
     * Shows the dialog only when it is not already showing, so repeated calls are harmless.
     */
    public void showLoader() {
        initProgressLoader();

        if(!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Dismisses only when showing, so it may be called whether or not showLoader ran.
     */
    public void hideLoader() {
        initProgressLoader();

        if(dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * The host activity must be a Template; any other activity makes the cast throw.
     */
    protected void setUnitTitle(String title) {
        // A unit restored while its screen is recreated has no navigation yet; the unit then shown
        // sets the title.
        if (((Template) getActivity()).getUaNavigation() != null) {
            ((Template) getActivity()).setUnitTitle(title);
        }
    }

    protected SharedPreferences getPreferences() {
        return preferences;
    }

    protected SharedPreferences.Editor getPreferenceEditor() {
        return editor;
    }

    /**
     * Both overloads go through UAModel on each call instead of the cached language field.
     */
    protected String getLanguageString(UALanguage.UALang langKey) {
        return UAModel.getInstance(getActivity()).getLanguage().getString(langKey);
    }

    protected String getLanguageString(String langKey) {
        return UAModel.getInstance(getActivity()).getLanguage().getString(langKey);
    }

    /**
     * The focused view supplies the window token; with nothing focused, no call is made and the
     * keyboard is left as it is.
     */
    protected void hideSoftKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        View view = getActivity().getCurrentFocus();

        if (view != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * A null bundle is replaced by an empty one, and "unit_model" is always written, overwriting
     * any value the caller put under that key. The new fragment replaces whatever is in the
     * container; it goes on the back stack only when addToHistory is true. The keyboard is hidden
     * before the commit so it does not stay open over the next screen.
     */
    public void navigateTo(Fragment f, Bundle bundle, boolean addToHistory, boolean addAnimation){
        if(bundle == null) {
            bundle = new Bundle();
        }

        bundle.putParcelable("unit_model", getUnitModel());
        f.setArguments(bundle);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if(addAnimation) {
            ft.setCustomAnimations(R.anim.slide_new_enter, R.anim.slide_current_exit,
                    R.anim.slide_prev_enter, R.anim.slide_current_exit_old);
        }
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.container, f);

        if(addToHistory) {
            ft.addToBackStack(null);
        }

        hideSoftKeyboard();
        ft.commit();
    }

    /**
     * Pops every back stack entry (a null name with POP_BACK_STACK_INCLUSIVE pops all), then opens
     * the fragment without history, so it becomes the new root and back does not return to earlier
     * screens.
     */
    protected void navigateWithNewPrimary(Fragment f, Bundle bundle, boolean addAnimation) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.popBackStack (null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.commitAllowingStateLoss();

        navigateTo(f, bundle, false, addAnimation);
    }

    /**
     * Applies the colour to the shared static root view.
     */
    protected void setBackgroundColour(int clr) {
        rootView.setBackgroundColor(clr);
    }

    /**
     * "Save" always fills index 0, and the enabled techniques fill from the end backwards:
     * twitter, then facebook, then email. With all three enabled the length is 4, twitter goes to
     * 3, facebook to 2 and email to 1, giving [save, email, facebook, twitter]. With only facebook
     * and email the length is 3, giving [save, email, facebook]. SMS is never offered. Each
     * can-share check runs twice, so it must give the same answer for both the count and the fill.
     */
    protected String[] getImageSharingOptions(){
        String save = getUALanguage().getString(UALanguage.UALang.images_share_save);
        String email = getUALanguage().getString(UALanguage.UALang.images_share_email);
        String facebook = getUALanguage().getString(UALanguage.UALang.images_share_facebook);
        String twitter = getUALanguage().getString(UALanguage.UALang.images_share_twitter);

        int possible_techniques = 1;
        if(canShareByFacebook()){ possible_techniques++; }
        if(canShareByTwitter()){ possible_techniques++; }
        if(canShareByEmail()){ possible_techniques++; }

        String[] options = new String[possible_techniques];
        options[0] = save;

        if(canShareByTwitter()){
            possible_techniques--;
            options[possible_techniques] = twitter;
        }

        if(canShareByFacebook()){
            possible_techniques--;
            options[possible_techniques] = facebook;
        }

        if(canShareByEmail()){
            possible_techniques--;
            options[possible_techniques] = email;
        }

        return options;
    }

    /**
     * Returns false when there is no features model or no share options; the other can-share
     * methods follow the same pattern.
     */
    public boolean canShareByEmail(){
        UAModel obbeTixModel = UAModel.getInstance(getActivity());
        FeaturesModel featuresModel = obbeTixModel.getFeaturesModel();
        if(featuresModel != null){
            FeaturesModel.ShareOptions shareOptions = featuresModel.getShareOptions();
            if(shareOptions != null){
                return shareOptions.canShareEmail();
            }
        }

        return false;
    }

    public boolean canShareByTwitter(){
        UAModel obbeTixModel = UAModel.getInstance(getActivity());
        FeaturesModel featuresModel = obbeTixModel.getFeaturesModel();
        if(featuresModel != null){
            FeaturesModel.ShareOptions shareOptions = featuresModel.getShareOptions();
            if(shareOptions != null){
                return shareOptions.canShareTwitter();
            }
        }

        return false;
    }

    /**
     * Not used by getImageSharingOptions, which never lists SMS.
     */
    public boolean canShareBySms(){
        UAModel obbeTixModel = UAModel.getInstance(getActivity());
        FeaturesModel featuresModel = obbeTixModel.getFeaturesModel();
        if(featuresModel != null){
            FeaturesModel.ShareOptions shareOptions = featuresModel.getShareOptions();
            if(shareOptions != null){
                return shareOptions.canShareSms();
            }
        }

        return false;
    }

    public boolean canShareByFacebook(){
        UAModel obbeTixModel = UAModel.getInstance(getActivity());
        FeaturesModel featuresModel = obbeTixModel.getFeaturesModel();
        if(featuresModel != null){
            FeaturesModel.ShareOptions shareOptions = featuresModel.getShareOptions();
            if(shareOptions != null){
                return shareOptions.canShareFacebook();
            }
        }

        return false;
    }

    /**
     * Text views and edit texts get the scheme's content foreground colour; view groups are walked
     * recursively through setFGHelper, so nested text at any depth is coloured. Other views are
     * left unchanged.
     */
    protected void setElementFG(View elem) {
        if(elem instanceof UATextView){
            ((UATextView) elem).setTextColor(getColorSchemeModel().getContentFGColour());
        } else if(elem instanceof UAEditText){
            ((UAEditText) elem).setTextColor(getColorSchemeModel().getContentFGColour());
        } else if(elem instanceof ViewGroup){
            setFGHelper((ViewGroup) elem);
        }
    }

    /**
     * Visits each child in order, recursing back into setElementFG for nested groups.
     */
    private void setFGHelper(ViewGroup vg){
        for (int i = 0; i < vg.getChildCount(); i++) {
            setElementFG(vg.getChildAt(i));
        }
    }

    /**
     * A detached fragment has a null activity, so the call throws a NullPointerException; it is
     * logged instead of crashing the app. showActionBar handles it the same way.
     */
    protected void hideActionBar() {
        try {
            ((Template) getActivity()).hideMenuBar();
        } catch (NullPointerException exception) {
            UALogger.logException(TAG, exception);
        }
    }

    protected void showActionBar() {
        try {
            ((Template) getActivity()).showMenuBar();
        } catch (NullPointerException exception) {
            UALogger.logException(TAG, exception);
        }
    }

    /**
     * True when the app_uid string resource is empty.
     */
    public boolean isDemo(){
        return getResources().getString(R.string.app_uid).isEmpty();
    }

    /**
     * Needs the Template's navigation to exist; it is not null-checked here as it is in
     * setUnitTitle.
     */
    public void backPressed(){
        ((Template) getActivity()).getUaNavigation().fragmentBackPressed();
    }

    /**
     * With a background URL, Picasso loads the image asynchronously into the root view's
     * background. At once, a full-size view in the content background colour is added at child
     * index 0, so it is drawn above that background but below every other child. If the load
     * fails, nothing happens and only the overlay shows. Without a URL, the opaque variant of the
     * colour is used instead. The root view must be a ViewGroup, and RelativeLayout params are
     * used for the overlay.
     */
    protected void setBackground() {
        String bgURL = getResourcesModel().getBGUrl();
        if(bgURL != null && !bgURL.isEmpty()) {
            final View opacityView = new View(getActivity());
            opacityView.setBackgroundColor(getColorSchemeModel().getContentBGColour());

            Target backgroundTarget;
            Picasso.with(getActivity()).load(bgURL).into(backgroundTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap b, Picasso.LoadedFrom loadedFrom) {
                    rootView.setBackgroundDrawable(
                            new BitmapDrawable(getResources(), b)
                    );
                }

                @Override
                public void onBitmapFailed(Drawable drawable) {
                }

                @Override
                public void onPrepareLoad(Drawable drawable) {

                }
            });
            // Kept for the unit's lifetime; see the backgroundTargets field.
            backgroundTargets.add(backgroundTarget);

            ((ViewGroup) rootView).addView(
                    opacityView, 0,
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT)
            );
        } else {
            rootView.setBackgroundColor(getColorSchemeModel().getContentBGColourNoAlpha());
        }
    }

    /**
     * Same as setBackground(), but styles the given view group instead of the static root view.
     */
    protected void setBackground(final ViewGroup view) {
        String bgURL = getResourcesModel().getBGUrl();
        if(bgURL != null && !bgURL.isEmpty()) {
            final View opacityView = new View(getActivity());
            opacityView.setBackgroundColor(getColorSchemeModel().getContentBGColour());

            Target backgroundTarget;
            Picasso.with(getActivity()).load(bgURL).into(backgroundTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap b, Picasso.LoadedFrom loadedFrom) {
                    view.setBackgroundDrawable(
                            new BitmapDrawable(getResources(), b)
                    );
                }

                @Override
                public void onBitmapFailed(Drawable drawable) {
                }

                @Override
                public void onPrepareLoad(Drawable drawable) {

                }
            });
            backgroundTargets.add(backgroundTarget);

            view.addView(
                    opacityView, 0,
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT)
            );
        } else {
            view.setBackgroundColor(getColorSchemeModel().getContentBGColourNoAlpha());
        }
    }

    /**
     * Renders the icon text with the icon font, loaded from assets on every call, as a transparent
     * rectangle in the header active button colour.
     */
    protected TextDrawable getActionButtonDrawable(String icon) {

        Typeface mTypeface = Typeface.createFromAsset(getActivity().getAssets(), Fontastic.getFontName());
        return TextDrawable.builder()
                .beginConfig()
                .useFont(mTypeface)
                .fontSize((int) getResources().getDimension(R.dimen.menu_button_size))
                .textColor(getColorSchemeModel().getHeaderButtonActiveBGColour())
                .endConfig()
                .buildRect(icon, getResources().getColor(R.color.transparent));
    }


    /**
     * Stacks three layers in array order: cart icon (0), badge background (1) and item count (2).
     * The insets move the icon away from the top right and the badge and count toward it. For
     * example, items = 3 draws "3" in bold white over the badge.
     */
    public LayerDrawable getWebshopIcon(int items) {

        ShapeDrawable icon = getActionButtonDrawable(getResources().getString(R.string.icon_cart));

        GradientDrawable bg = (GradientDrawable) getResources().getDrawable(R.drawable.shopping_cart_counter_background);
        bg.setSize((int) getResources().getDimension(R.dimen.webshop_cart_badge_size), (int) getResources().getDimension(R.dimen.webshop_cart_badge_size));

        // A black badge is used on red headers; otherwise the drawable's own colour is kept.
        if(checkHeaderColorIsRed()){
            bg.setColor(Color.BLACK);
        }

        TextDrawable textDrawable = TextDrawable.builder()
                .beginConfig()
                .fontSize((int) getResources().getDimension(R.dimen.webshop_cart_count_size))
                .textColor(Color.WHITE)
                .bold()
                .endConfig()
                .buildRect(Integer.toString(items), Color.TRANSPARENT);

        Drawable[] drawables = {icon, bg, textDrawable};
        LayerDrawable ld = new LayerDrawable(drawables);
        ld.setLayerInset(0, 0, (int) getResources().getDimension(R.dimen.webshop_cart_icon_inset_top), (int) getResources().getDimension(R.dimen.webshop_cart_icon_inset_right), 0);

        ld.setLayerInset(1, (int) getResources().getDimension(R.dimen.webshop_cart_badge_inset_left), 0, 0, (int) getResources().getDimension(R.dimen.webshop_cart_badge_inset_bottom));
        ld.setLayerInset(2, (int) getResources().getDimension(R.dimen.webshop_cart_count_inset_left), 0, 0, (int) getResources().getDimension(R.dimen.webshop_cart_count_inset_bottom));

        return ld;
    }

    /**
     * Check if the header colour is red.
     * @return if the header colour of the app is red
     */
    private boolean checkHeaderColorIsRed(){
        // The map must hold "red", "green" and "blue" entries; a missing key unboxes null and
        // throws a NullPointerException.
        HashMap<String, Integer> rgba = getColorSchemeModel().getRgb(getColorSchemeModel().getHeaderBGColour());
        int red = rgba.get("red");
        int green = rgba.get("green");
        int blue = rgba.get("blue");

       // The thresholds are strict: (220, 30, 30) counts as red, while (190, 0, 0) does not,
       // because red must exceed 190, and (200, 51, 0) fails on green.
       return red > 190 && green < 51 && blue < 51;
    }

}
