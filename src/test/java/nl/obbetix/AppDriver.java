package nl.obbetix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextSwitcher;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import nl.obbetix.ShellA4.Demo;
import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.SplashScreen;
import nl.obbetix.ShellA4.Template;
import nl.obbetix.api.ApiServer;
import nl.obbetix.model.UserModel;
import nl.obbetix.model.UserVouchersAndDeals;

/**
 * Does the host's part for tests and the start: launches the app through Demo and SplashScreen as
 * Android would, lets the main looper and the app's background work run, and reads the screen.
 */
public final class AppDriver {

    private AppDriver() {
    }

    /**
     * Runs the main looper, with real time for background threads, until the condition holds. The
     * clock runs on with it, as a device's would: a background looper's delayed step (Picasso's
     * delivery of a finished load) comes due only when the clock passes it.
     */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idleFor(10);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets requests still under way land while the screens that asked for them are there. */
    public static void settle() {
        for (int i = 0; i < 40; i++) {
            idleFor(20);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the app's delayed steps (drawer selection, first unit) run. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts Demo as the launcher does and follows it to SplashScreen; answers the started splash. */
    public static SplashScreen launchSplash() {
        Demo demo = Robolectric.buildActivity(Demo.class).setup().get();
        Intent splashIntent = shadowOf(demo).getNextStartedActivity();
        return Robolectric.buildActivity(SplashScreen.class, splashIntent).setup().get();
    }

    /** Starts the app and waits for the main screen with its first unit. */
    public static ActivityController<Template> startApp() {
        forgetSingletonsOfAnEarlierTest();
        ApiServer.start();
        final SplashScreen splash = launchSplash();
        final Intent[] next = new Intent[1];
        waitUntil("the splash screen to open Template", () -> {
            next[0] = shadowOf(splash).getNextStartedActivity();
            return next[0] != null;
        });
        ActivityController<Template> controller =
                Robolectric.buildActivity(Template.class, next[0]).setup().visible();
        idleFor(200);
        return controller;
    }

    private static Application lastApplication;

    /**
     * The user and the voucher cache are singletons that would outlive one test's application (a
     * device's process); a new test starts without them, as a new process would.
     */
    private static void forgetSingletonsOfAnEarlierTest() {
        if (RuntimeEnvironment.getApplication() == lastApplication) {
            return;
        }
        lastApplication = RuntimeEnvironment.getApplication();
        try {
            for (Class<?> c : new Class<?>[] { UserModel.class, UserVouchersAndDeals.class }) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.getType() == c) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps a drawer row by its text and waits for the unit to be shown. */
    public static void tapDrawerEntry(Template template, String name) {
        RecyclerView list = (RecyclerView) template.findViewById(R.id.drawerList);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (texts(row).contains(name)) {
                row.performClick();
                idleFor(1100);
                return;
            }
        }
        throw new AssertionError("no drawer entry " + name + " in " + drawerEntries(template));
    }

    /** All the drawer's entries, also those not laid out on screen. */
    public static List<String> drawerEntries(Template template) {
        RecyclerView list = (RecyclerView) template.findViewById(R.id.drawerList);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            entries.add(String.join(" ", texts(row(list, i))));
        }
        return entries;
    }

    /** A list's row at a position, made and bound apart from the list (also one not laid out). */
    public static View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(row, position);
        return row.itemView;
    }

    public static String title(Template template) {
        TextSwitcher title = (TextSwitcher) template.findViewById(R.id.toolbarTitle);
        return String.valueOf(((TextView) title.getCurrentView()).getText());
    }

    public static Fragment currentUnit(Template template) {
        return template.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The texts of the shown TextViews below a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The dialog on top, if one is showing. */
    public static Dialog shownDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    public static List<String> dialogTexts() {
        Dialog dialog = shownDialog();
        return dialog == null ? new ArrayList<>() : texts(dialog.getWindow().getDecorView());
    }

    /** The file behind a file Uri, or behind a media provider's content Uri (its DATA column). */
    public static File file(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        try (Cursor row = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                null, null, null)) {
            if (row == null || !row.moveToFirst()) {
                throw new AssertionError("no file for " + uri);
            }
            return new File(row.getString(0));
        }
    }

    /** Clicks the first shown view below root whose text is the given one. */
    public static void clickText(View root, String text) {
        View view = findText(root, text);
        if (view == null) {
            throw new AssertionError("no view with text " + text + " in " + texts(root));
        }
        View row = view;
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        if (row.getParent() instanceof Spinner) {
            // The shown choice of a spinner: the tap opens its drop-down list.
            ((View) row.getParent()).performClick();
        } else if (row.getParent() instanceof AdapterView && !view.hasOnClickListeners()) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            // A tap lands on the nearest view that listens for it, as on a screen.
            View target = view;
            while (!target.hasOnClickListeners() && target.getParent() instanceof View) {
                target = (View) target.getParent();
            }
            (target.hasOnClickListeners() ? target : view).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A screen that left with an animation is drawn until the animation's end: end them now. */
    private static void endAnimations(View view) {
        view.clearAnimation();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            group.clearDisappearingChildren();
            for (int i = 0; i < group.getChildCount(); i++) {
                endAnimations(group.getChildAt(i));
            }
        }
    }

    /** The shown windows of an activity, its own first, then its dialogs and drop-down lists. */
    public static List<View> windows(Activity activity) {
        List<View> windows = new ArrayList<>();
        windows.add(activity.getWindow().getDecorView());
        ShadowWindowManagerImpl manager = Shadow.extract(activity.getWindowManager());
        for (View root : manager.getViews()) {
            Context context = root.getContext();
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (root != windows.get(0) && root.isShown() && context == activity) {
                windows.add(root);
            }
        }
        return windows;
    }

    /** Draws the activity's windows into a PNG file, each where its gravity puts it. */
    public static void savePng(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // View animations start at their first frame: draw once, let them run, then take the picture.
        for (int frame = 0; frame < 3; frame++) {
            decor.draw(new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                    Bitmap.Config.ARGB_8888)));
            idleFor(400);
        }
        endAnimations(decor);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        for (View window : windows(activity)) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            Rect at = new Rect();
            Gravity.apply(params.gravity, window.getWidth(), window.getHeight(),
                    new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), params.x, params.y, at);
            Canvas canvas = new Canvas(bitmap);
            canvas.translate(window == decor ? 0 : at.left, window == decor ? 0 : at.top);
            window.draw(canvas);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
