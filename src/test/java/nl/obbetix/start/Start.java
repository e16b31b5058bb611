package nl.obbetix.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import nl.obbetix.AppDriver;
import nl.obbetix.ShellA4.Demo;
import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.SplashScreen;
import nl.obbetix.ShellA4.Template;
import nl.obbetix.api.ApiServer;

/**
 * The start (see README): starts the API stand-in, launches the app from its launcher under
 * Robolectric and plays the host's part: it opens the screens the app starts (its own and the
 * stand-ins'), hands their results back, and prints what the app hands to other apps. After the
 * launch and after each step it prints the screen in front and saves it as a PNG. The steps in the
 * system property "steps" (separated by ';') act as the user's fingers on whatever is in front:
 * drawer | tap:TEXT | tap:#view_id | tap:#view_id:N | hold:TEXT | hold:#view_id | swipe:left |
 * swipe:right | type:#view_id=TEXT | type:HINT=TEXT | camera | camera:cancel | gallery |
 * gallery:cancel | wait:SECONDS | back | launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    private final File out = new File(System.getProperty("start.out", "target/start"));
    /** The app's screens as the host stacks them, the front last. */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /** For a screen started for a result: hands its result to the screen that asked. */
    private final Map<Activity, Runnable> answers = new HashMap<>();
    /** What the app handed to other apps since the last print. */
    private final List<String> handedOn = new ArrayList<>();
    /** The app's latest request to another app for each action, and the screen that asked. */
    private final Map<String, ShadowActivity.IntentForResult> asked = new HashMap<>();
    private final Map<String, Activity> askers = new HashMap<>();

    @Test
    public void run() throws Exception {
        ApiServer.start();
        screens.add(Robolectric.buildActivity(Demo.class).setup());
        land();
        show(0, "start");

        String steps = System.getProperty("steps", "");
        int n = 0;
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            }
            act(step);
            land();
            show(++n, step);
        }
    }

    /** The screen in front; none once the app has closed. */
    private Activity front() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
    }

    /** The window in front: the front screen's, or a dialog or drop-down list over it. */
    private View frontWindow() {
        List<View> windows = AppDriver.windows(front());
        return windows.get(windows.size() - 1);
    }

    private void act(String step) throws Exception {
        if (step.equals("launch")) {
            // The launcher opens the app again once it has closed; an open app comes to front as it was.
            if (screens.isEmpty()) {
                screens.add(Robolectric.buildActivity(Demo.class).setup());
            }
            return;
        }
        if (screens.isEmpty()) {
            throw new IllegalArgumentException("the app is closed: launch opens it again");
        }
        View root = frontWindow();
        if (step.equals("drawer")) {
            front().findViewById(R.id.menu_icon).performClick();
        } else if (step.equals("back")) {
            root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (step.startsWith("tap:#")) {
            String[] id = step.substring(5).split(":");
            View view = byId(root, id[0]);
            if (id.length > 1 && view instanceof ListView) {
                // A list's N-th item row (after its headers), scrolled into view: the list answers its tap.
                ListView list = (ListView) view;
                int position = list.getHeaderViewsCount() + Integer.parseInt(id[1]);
                list.setSelection(position);
                AppDriver.idleFor(100);
                list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                        list.getItemIdAtPosition(position));
            } else {
                (id.length > 1 ? tappable(view, new ArrayList<>()).get(Integer.parseInt(id[1])) : view).performClick();
            }
        } else if (step.startsWith("tap:")) {
            String text = step.substring(4);
            View shown = reveal(root, text);
            if (shown != null || !tapMenuItem(text) && !followLink(root, text)) {
                View over = shown == null ? null : takesTouch(root, shown);
                if (over != null) {
                    over.performClick();
                } else {
                    AppDriver.clickText(root, text);
                }
            }
        } else if (step.startsWith("hold:")) {
            View view = step.startsWith("hold:#") ? byId(root, step.substring(6)) : reveal(root, step.substring(5));
            while (view != null && !view.isLongClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            if (view == null || !view.isLongClickable()) {
                throw new IllegalArgumentException("nothing to hold for " + step);
            }
            view.performLongClick();
        } else if (step.equals("swipe:left") || step.equals("swipe:right")) {
            swipe(root, step.endsWith("left"));
        } else if (step.startsWith("type:")) {
            String[] parts = step.substring(5).split("=", 2);
            EditText field = (EditText) (parts[0].startsWith("#") ? byId(root, parts[0].substring(1)) : withHint(root, parts[0]));
            if (field == null) {
                throw new IllegalArgumentException("no field with hint " + parts[0] + " on screen");
            }
            field.setText(parts[1]);
        } else if (step.startsWith("wait:")) {
            // The user waits: the clock runs on, and the app's requests land as it does.
            for (int tenth = 0; tenth < 10 * Integer.parseInt(step.substring(5)); tenth++) {
                AppDriver.idleFor(100);
                Thread.sleep(10);
            }
        } else if (step.equals("camera") || step.equals("camera:cancel")) {
            answer(MediaStore.ACTION_IMAGE_CAPTURE, step.equals("camera"));
        } else if (step.equals("gallery") || step.equals("gallery:cancel")) {
            answer(Intent.ACTION_GET_CONTENT, step.equals("gallery"));
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /**
     * Lets the step's work land: the app's delayed steps (the drawer's selection), its requests
     * and background work, the screens it starts and finishes, and a launch under way.
     */
    private void land() throws ClassNotFoundException {
        int rounds = 0;
        do {
            AppDriver.idleFor(1100);
            AppDriver.settle();
        } while ((follow() || front() instanceof SplashScreen && AppDriver.shownDialog() == null) && ++rounds < 20);
    }

    /**
     * Does what the host does with the activities the app started and finished: opens its own
     * screens and the stand-ins' in front (clearing the task down to one with CLEAR_TOP), notes
     * what it handed to other apps, and hands a finished screen's result to the one that asked.
     * Tells whether the front changed.
     */
    private boolean follow() throws ClassNotFoundException {
        if (screens.isEmpty()) {
            return false;
        }
        Activity before = front();
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        for (ShadowActivity.IntentForResult next; (next = shadowOf(front()).getNextStartedActivityForResult()) != null; ) {
            started.add(0, next);
        }
        for (ShadowActivity.IntentForResult next : started) {
            if (next.intent.getComponent() == null
                    || !next.intent.getComponent().getPackageName().equals(front().getPackageName())) {
                handedOn.add(describe(next.intent));
                asked.put(next.intent.getAction(), next);
                askers.put(next.intent.getAction(), front());
                continue;
            }
            if ((next.intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                boolean clear = false;
                for (ActivityController<? extends Activity> screen : screens) {
                    clear |= screen.get().getComponentName().equals(next.intent.getComponent());
                    if (clear) {
                        screen.get().finish();
                    }
                }
            }
            Activity asker = front();
            screens.get(screens.size() - 1).pause().stop();
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                    Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class), next.intent);
            screens.add(screen.setup());
            if (next.requestCode >= 0) {
                answers.put(screen.get(), () -> shadowOf(asker).receiveResult(next.intent,
                        shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent()));
            }
        }
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity screen = screens.get(i).get();
            if (screen.isFinishing()) {
                boolean wasFront = i == screens.size() - 1;
                (wasFront ? screens.remove(i).pause().stop() : screens.remove(i)).destroy();
                if (answers.containsKey(screen)) {
                    answers.remove(screen).run();
                }
                if (wasFront && !screens.isEmpty()) {
                    screens.get(screens.size() - 1).restart().start().resume();
                }
            }
        }
        return front() != before;
    }

    /**
     * The device's app answers the app's latest request of that action: the camera writes a small
     * photo where the request points, the gallery hands one that the media provider serves by a
     * content Uri; or it cancels.
     */
    private void answer(String action, boolean ok) throws Exception {
        ShadowActivity.IntentForResult request = asked.remove(action);
        if (request == null) {
            throw new IllegalArgumentException("the app asked for no " + action);
        }
        Activity asker = askers.remove(action);
        Intent result = null;
        if (ok && MediaStore.ACTION_IMAGE_CAPTURE.equals(action)) {
            writePhoto(AppDriver.file(asker, request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        } else if (ok) {
            File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "gallery.jpg");
            picture.getParentFile().mkdirs();
            writePhoto(picture);
            result = new Intent().setData(MediaStore.scanFile(asker.getContentResolver(), picture));
        }
        shadowOf(asker).receiveResult(request.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
    }

    private static void writePhoto(File file) throws Exception {
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 80, 40));
        try (OutputStream jpeg = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        }
    }

    /**
     * The shown view with TEXT, brought on screen as a finger's scroll would: a list (the drawer's
     * entries, a ListView) whose row with TEXT is not laid out scrolls to it, and its list or
     * ScrollView scrolls it into view.
     */
    private View reveal(View root, String text) {
        if (AppDriver.findText(root, text) == null && scrollTo(root, text)) {
            AppDriver.idleFor(100);
        }
        View view = AppDriver.findText(root, text);
        if (view != null) {
            view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
            AppDriver.idleFor(100);
        }
        return view;
    }

    /** Scrolls the first list below view that has a row showing TEXT to that row; tells whether one did. */
    private boolean scrollTo(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null) {
            RecyclerView list = (RecyclerView) view;
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                if (AppDriver.findText(AppDriver.row(list, i), text) != null) {
                    list.scrollToPosition(i);
                    return true;
                }
            }
        } else if (view instanceof AbsListView && ((AbsListView) view).getAdapter() != null) {
            AbsListView list = (AbsListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (AppDriver.findText(list.getAdapter().getView(i, null, list), text) != null) {
                    list.setSelection(i);
                    return true;
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (scrollTo(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The view that takes a finger's touch where the shown view is drawn, when that is another view
     * than the shown one or a view around it (a button under its text); else null.
     */
    private View takesTouch(View root, View shown) {
        int[] at = new int[2];
        shown.getLocationInWindow(at);
        View touched = touchedAt(root, at[0] + shown.getWidth() / 2, at[1] + shown.getHeight() / 2);
        for (View around = shown; around != null; around = around.getParent() instanceof View ? (View) around.getParent() : null) {
            if (around == touched) {
                return null;
            }
        }
        return touched;
    }

    /** The topmost view at (x, y) in the window that listens for a tap, as touch dispatch finds it. */
    private View touchedAt(View view, int x, int y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        if (view.getVisibility() != View.VISIBLE || x < at[0] || y < at[1] || x >= at[0] + view.getWidth()
                || y >= at[1] + view.getHeight()) {
            return null;
        }
        for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
            View found = touchedAt(((ViewGroup) view).getChildAt(i), x, y);
            if (found != null) {
                return found;
            }
        }
        return view.isClickable() || view.hasOnClickListeners() ? view : null;
    }

    /** Taps a toolbar action item by its menu title (icon-only items show no text). */
    private boolean tapMenuItem(String title) {
        View bar = front().findViewById(R.id.toolbar_actionbar);
        Menu menu = bar instanceof Toolbar ? ((Toolbar) bar).getMenu() : null;
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            }
        }
        return false;
    }

    /**
     * Follows a link of the web view's page as the web engine would (the host here has none): the
     * app's web view client sees the link's URL, and unless it takes it, the web view loads it.
     */
    private boolean followLink(View root, String text) throws Exception {
        View web = root.findViewById(R.id.webview_container);
        String page = web instanceof WebView ? shadowOf((WebView) web).getLastLoadedUrl() : null;
        if (page == null) {
            return false;
        }
        String html;
        try (InputStream in = new URL(page).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher link = Pattern.compile("<a [^>]*href=\"([^\"]*)\"[^>]*>\\s*" + Pattern.quote(text) + "\\s*</a>").matcher(html);
        if (!link.find()) {
            return false;
        }
        String url = new URL(new URL(page), link.group(1)).toString();
        if (!shadowOf((WebView) web).getWebViewClient().shouldOverrideUrlLoading((WebView) web, url)) {
            ((WebView) web).loadUrl(url);
        }
        return true;
    }

    /** A finger drawn across the middle of the screen, to the left or to the right. */
    private void swipe(View root, boolean left) {
        float y = root.getHeight() / 2f;
        float from = root.getWidth() * (left ? 0.8f : 0.2f);
        float to = root.getWidth() * (left ? 0.2f : 0.8f);
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, to, y, 0));
    }

    private View byId(View root, String name) {
        int id = root.getResources().getIdentifier(name, "id", root.getContext().getPackageName());
        View view = root.findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("no view #" + name + " on screen");
        }
        return view;
    }

    /** The shown views below a view that listen for a tap, in layout order. */
    private List<View> tappable(View view, List<View> found) {
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                if (child.getVisibility() == View.VISIBLE && child.hasOnClickListeners()) {
                    found.add(child);
                }
                tappable(child, found);
            }
        }
        return found;
    }

    private View withHint(View view, String hint) {
        if (view instanceof EditText && hint.contentEquals(((EditText) view).getHint())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withHint(((ViewGroup) view).getChildAt(i), hint);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** An intent for another app: action, data, type, subject, text, stream, SMS body; a chooser's title and intent. */
    private static String describe(Intent intent) {
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            return "chooser \"" + intent.getCharSequenceExtra(Intent.EXTRA_TITLE) + "\" for "
                    + describe(intent.getParcelableExtra(Intent.EXTRA_INTENT));
        }
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) {
            text.append(" data=").append(intent.getData());
        }
        if (intent.getType() != null) {
            text.append(" type=").append(intent.getType());
        }
        for (String extra : new String[] { Intent.EXTRA_SUBJECT, Intent.EXTRA_TEXT, Intent.EXTRA_STREAM, "sms_body" }) {
            if (intent.getExtras() != null && intent.getExtras().get(extra) != null) {
                text.append(' ').append(extra.substring(extra.lastIndexOf('.') + 1).toLowerCase())
                        .append('=').append(intent.getExtras().get(extra));
            }
        }
        return text.toString();
    }

    private void show(int n, String step) throws Exception {
        System.out.println("== " + n + ": " + step);
        Activity front = front();
        if (front == null) {
            System.out.println("the app is closed (launch opens it again)");
            return;
        }
        if (front instanceof Template) {
            System.out.println("title: " + AppDriver.title((Template) front));
            List<String> drawer = AppDriver.drawerEntries((Template) front);
            ViewGroup list = (ViewGroup) front.findViewById(R.id.drawerList);
            ViewGroup below = (ViewGroup) list.getParent();
            for (int i = below.indexOfChild(list) + 1; i < below.getChildCount(); i++) {
                if (!AppDriver.texts(below.getChildAt(i)).isEmpty()) {
                    // The buttons below the entries (save this demo, update).
                    drawer.add(String.join(" ", AppDriver.texts(below.getChildAt(i))));
                }
            }
            System.out.println("drawer: " + drawer);
            System.out.println("screen: " + AppDriver.texts(front.findViewById(R.id.container)));
        } else {
            System.out.println("screen of " + front.getClass().getSimpleName() + ": "
                    + AppDriver.texts(front.findViewById(android.R.id.content)));
        }
        View web = front.findViewById(R.id.webview_container);
        if (web instanceof WebView) {
            // The host here has no web engine: say which page the web view was given.
            System.out.println("web page: " + shadowOf((WebView) web).getLastLoadedUrl());
        }
        List<View> windows = AppDriver.windows(front);
        for (View window : windows.subList(1, windows.size())) {
            boolean dropDown = ((WindowManager.LayoutParams) window.getLayoutParams()).type
                    >= WindowManager.LayoutParams.FIRST_SUB_WINDOW;
            System.out.println((dropDown ? "drop-down: " : "dialog: ") + AppDriver.texts(window));
        }
        Snackbar snackbar = SnackbarManager.getCurrentSnackbar();
        if (snackbar != null && snackbar.isShowing()) {
            System.out.println("snackbar: " + snackbar.getText()
                    + (snackbar.getActionLabel() != null ? " [" + snackbar.getActionLabel() + "]" : ""));
        }
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        for (String intent : handedOn) {
            System.out.println("intent: " + intent);
        }
        handedOn.clear();
        File png = new File(out, String.format("%02d.png", n));
        AppDriver.savePng(front, png);
        System.out.println("png: " + png.getAbsolutePath());
    }
}
