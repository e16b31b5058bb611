/*
 * Drives a navigation drawer and a toolbar menu icon on top of the base Navigation's fragment
 * switching. The constructor runs the base setup first. initMenu then makes the toolbar the
 * support action bar, wires the NavigationDrawerFragment to the drawer layout and toolbar, and
 * attaches the icon's click handler, after which setTitle shows the app name. Icon, toggle and
 * back handling branch on the support back stack: with no entries the icon is a burger that opens
 * and closes the drawer, and otherwise it is an arrow that pops the stack. The context is cast to
 * Template throughout, so it must be that activity.
 */
package nl.obbetix.navigation;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.TextSwitcher;

import nl.obbetix.MaterialMenu.MaterialMenuDrawable;
import nl.obbetix.MaterialMenu.MaterialMenuView;
import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.Template;
import nl.obbetix.custom.HackyDrawerLayout;
import nl.obbetix.custom.UATextView;
import nl.obbetix.helpers.UAFont;
import nl.obbetix.helpers.UAMessage;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.ColorSchemeModel;
import nl.obbetix.model.UALanguage;

public class DrawerNavigation extends Navigation{

    private static final String TAG = DrawerNavigation.class.getName();

    private Toolbar mToolbar;

    /**
     * Holds one listener at a time: a new registration replaces the previous one, and
     * de_registerMenuPressedListener clears it.
     */
    private Handler menuPressedHandler;

    /**
     * This private field hides the base class's protected colorSchemeModel, so initNavigation has
     * to fill it again for use here.
     */
    private ColorSchemeModel colorSchemeModel;

    private MaterialMenuView materialMenu;

    private NavigationDrawerFragment mNavigationDrawerFragment;

    public DrawerNavigation(Context context){
        super(context);
        // Needs the base constructor to have set uaModel and context, because initNavigation reads
        // both.
        initNavigation();
    }

    private void initNavigation(){
        language = uaModel.getLanguage();
        colorSchemeModel = uaModel.getColorSchemeModel();
        // initMenu must run before setActionBarTitle, since setTitle looks up the title view
        // inside mToolbar, which initMenu assigns.
        initMenu();
        setActionBarTitle();
    }

    public void setTitle(String title){
        // A TextSwitcher alternates between two child views, so two identically styled views are
        // built below and the in/out slide animations play on each change.
        TextSwitcher bar = (TextSwitcher) mToolbar.findViewById(R.id.toolbarTitle);
        bar.setInAnimation(context, android.R.anim.slide_in_left);
        bar.setOutAnimation(context, android.R.anim.slide_out_right);

        UATextView tv1 = new UATextView(context);

        tv1.setCustomTypeface(UAFont.getFontName(context), Typeface.BOLD);
        tv1.setTextColor(colorSchemeModel.getHeaderFGColour());
        tv1.setMaxLines(1);
        tv1.setEllipsize(TextUtils.TruncateAt.END);

        UATextView tv2 = new UATextView(context);
        tv2.setCustomTypeface(UAFont.getFontName(context), Typeface.BOLD);
        tv2.setTextColor(colorSchemeModel.getHeaderFGColour());
        tv2.setMaxLines(1);
        tv2.setEllipsize(TextUtils.TruncateAt.END);

        // The children are rebuilt on every call, so view 0 is always a blank view when setText
        // switches to view 1 and slides the new title in.
        bar.removeAllViews();
        bar.addView(tv1);
        bar.addView(tv2);
        bar.setDisplayedChild(0);
        // A null or empty title falls back to the app name: setTitle("") shows the same text as
        // setActionBarTitle.
        bar.setText((new StringBuilder())
                .append((title == null || title.isEmpty() ? uaModel.getAppName() : title)).toString());
    }

    private void setActionBarTitle() {
        setTitle(uaModel.getAppName());
    }

    @Override
    public void setSelected(int position) {
        super.setSelected(position);
        // The drawer fragment marks the row first, then displayView swaps the content, which also
        // clears the back stack.
        mNavigationDrawerFragment.selectItem(position);
        displayView(position, null);
    }

    @Override
    public void setSelected(int position, Bundle bundle) {
        super.setSelected(position, bundle);
        mNavigationDrawerFragment.selectItem(position, bundle);
        displayView(position, bundle);
    }

    @Override
    public void registerMenuPressedListener(Handler handler) {
        super.registerMenuPressedListener(handler);

        menuPressedHandler = handler;
    }

    @Override
    public void de_registerMenuPressedListener(){
        super.de_registerMenuPressedListener();

        menuPressedHandler = null;
    }

    private void initMenu() {
        // setSupportActionBar must come before the getSupportActionBar calls, which would
        // otherwise not return this toolbar. The built-in title is turned off because setTitle
        // draws its own TextSwitcher title.
        mToolbar = (Toolbar) ((Template)context).findViewById(R.id.toolbar_actionbar);
        ((Template) context).setSupportActionBar(mToolbar);
        ((Template) context).getSupportActionBar().setHomeButtonEnabled(false);
        ((Template) context).getSupportActionBar().setDisplayShowHomeEnabled(false);
        ((Template) context).getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((Template) context).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((Template) context).getSupportActionBar().setDisplayShowCustomEnabled(true);

        // The drawer fragment is looked up through getFragmentManager, while back-stack checks
        // elsewhere in this class use getSupportFragmentManager.
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                ((Template) context).getFragmentManager().findFragmentById(R.id.fragment_drawer);
        /**
         * Set up the drawer.
         */
        mNavigationDrawerFragment.setup(R.id.fragment_drawer, (HackyDrawerLayout) ((Template) context).findViewById(R.id.drawer), mToolbar);

        materialMenu = (MaterialMenuView) mToolbar.findViewById(R.id.menu_icon);
        materialMenu.setColor(colorSchemeModel.getHeaderFGColour());
        materialMenu.setBackgroundColor(colorSchemeModel.getHeaderBGColour());

        materialMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Notifies any registered listener first, then runs the icon logic unless the icon
                // currently shows the X state.
                if (v.getId() == R.id.menu_icon) {

                    if (menuPressedHandler != null) {
                        // dispatchMessage runs the handler immediately on this thread with an
                        // empty Message rather than queueing it.
                        Message msg = new Message();
                        menuPressedHandler.dispatchMessage(msg);
                    }

                    if (materialMenu.getState() != MaterialMenuDrawable.IconState.X) {
                        if (((Template) context).getSupportFragmentManager().getBackStackEntryCount() == 0) {
                            // With an empty back stack the icon toggles the drawer. Closing
                            // animates to the burger; opening only snaps the icon to burger
                            // without animation if it shows anything else.
                            if (mNavigationDrawerFragment.isDrawerOpen()) {
                                mNavigationDrawerFragment.closeDrawer();
                                materialMenu.animatePressedState(MaterialMenuDrawable.IconState.BURGER);
                            } else {
                                mNavigationDrawerFragment.openDrawer();
                                if (materialMenu.getState() != MaterialMenuDrawable.IconState.BURGER) {
                                    materialMenu.setState(MaterialMenuDrawable.IconState.BURGER);
                                }
                            }
                        } else {
                            ((Template) context).getSupportFragmentManager().popBackStack();
                            materialMenu.animatePressedState(MaterialMenuDrawable.IconState.ARROW);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void toggle() {
        super.toggle();

        // Does nothing while a fragment is on the back stack, so the drawer only toggles at the
        // root level.
        if(((Template) context).getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if (mNavigationDrawerFragment.isDrawerOpen()){
                mNavigationDrawerFragment.closeDrawer();
            } else {
                mNavigationDrawerFragment.openDrawer();
            }
        }
    }

    @Override
    public void open() {
        super.open();

        // The isDrawerOpen checks make open and close idempotent.
        if(!mNavigationDrawerFragment.isDrawerOpen()) {
            mNavigationDrawerFragment.openDrawer();
        }
    }

    @Override
    public void close() {
        super.close();

        if(mNavigationDrawerFragment.isDrawerOpen()) {
            mNavigationDrawerFragment.closeDrawer();
        }
    }

    @Override
    public void fragmentStateChanged(){
        super.fragmentStateChanged();

        FragmentManager fm = ((Template) context).getSupportFragmentManager();
        // Keeps the icon in step with the back stack, burger at the root and arrow otherwise, so
        // callers should invoke this after each back-stack change.
        if (fm.getBackStackEntryCount() == 0) {
            materialMenu.animatePressedState(MaterialMenuDrawable.IconState.BURGER);
        } else {
            materialMenu.animatePressedState(MaterialMenuDrawable.IconState.ARROW);
        }
    }

    @Override
    public void fragmentBackPressed(){
        super.fragmentBackPressed();

        // Back closes an open drawer first. Otherwise it pops one fragment, or at the root asks
        // before leaving the app.
        if (mNavigationDrawerFragment.isDrawerOpen()){
            mNavigationDrawerFragment.closeDrawer();
        }else{
            FragmentManager fm = ((Template) context).getSupportFragmentManager();
            if (fm.getBackStackEntryCount() == 0) {

                UAMessage.showAlert(context, language.getString(UALanguage.UALang.general_alert_close_app_title),
                        language.getString(UALanguage.UALang.general_alert_close_app_text),
                        language.getString(UALanguage.UALang.general_alert_close_app_btn_pos),
                        language.getString(UALanguage.UALang.general_alert_close_app_btn_neg),
                        new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                // The app finishes, sliding out to the bottom, only when the
                                // alert's reply message has arg1 set to 1; any other reply leaves
                                // it running.
                                if (msg.arg1 == 1) {
                                    ((Template) context).finish();
                                    ((Template) context).overridePendingTransition(R.anim.hold,R.anim.slide_out_bottom);
                                }
                                return false;
                            }
                        }));

                UALogger.log(TAG, "fm.getBackStackEntryCount() == 0");
            } else {
                UALogger.log(TAG, "fm.getBackStackEntryCount() != 0");
                fm.popBackStack();
            }
        }

    }

    @Override
    public void changeMenuState(MaterialMenuDrawable.IconState state, boolean animatePressed) {
        super.changeMenuState(state, animatePressed);

        // Chooses between the pressed-style animation and the plain state animation. It only logs
        // a warning when the icon view was not found.
        if (materialMenu != null) {

            if (animatePressed) {
                materialMenu.animatePressedState(state);
            } else {
                materialMenu.animateState(state);
            }

        } else {
            UALogger.log(TAG, "material menu is null", UALogger.WARNING);
        }
    }

    public boolean isDemo() {
        // Reports demo mode when the app_uid string resource is empty.
        if (context.getResources().getString(R.string.app_uid).isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void hideMenuBar() {
        super.hideMenuBar();

        Toolbar mytoolbar = (Toolbar) ((ActionBarActivity) context).findViewById(R.id.toolbar_actionbar);
        // Only starts hiding from the fully shown position. Moving up by getBottom puts the
        // toolbar's lower edge at the top of its parent; for example, a bottom of 168 px gives
        // translationY -168.
        if (mytoolbar.getTranslationY() == 0) {
            mytoolbar.animate().translationY(-mytoolbar.getBottom())
                    .setDuration(100).setInterpolator(new AccelerateInterpolator()).start();
        }
    }

    @Override
    public void showMenuBar() {
        super.showMenuBar();

        Toolbar mytoolbar = (Toolbar) ((ActionBarActivity) context).findViewById(R.id.toolbar_actionbar);
        // Any negative offset counts as hidden or partly hidden and slides back to 0 over 200 ms,
        // with an overshoot.
        if (mytoolbar.getTranslationY() < 0) {
            mytoolbar.animate().translationY(0)
                    .setDuration(200).setInterpolator(new OvershootInterpolator()).start();
        }
    }
}
