package nl.obbetix.start;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import nl.obbetix.AppDriver;
import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.Template;

/**
 * The start (see README): starts the API stand-in, launches the app from its launcher under
 * Robolectric, prints the main screen and saves it as a PNG. The steps in the system property
 * "steps" (separated by ';') act as the user's fingers:
 * drawer | tap:TEXT | tap:#view_id | type:#view_id=TEXT | back
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    private final File out = new File(System.getProperty("start.out", "target/start"));

    @Test
    public void run() throws Exception {
        Template template = AppDriver.startApp().get();
        show(template, 0, "start");

        String steps = System.getProperty("steps", "");
        int n = 0;
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            }
            act(template, step);
            show(template, ++n, step);
        }
    }

    private void act(Template template, String step) {
        View root = AppDriver.shownDialog() != null
                ? AppDriver.shownDialog().getWindow().getDecorView()
                : template.getWindow().getDecorView();
        if (step.equals("drawer")) {
            template.findViewById(R.id.menu_icon).performClick();
        } else if (step.equals("back")) {
            template.onBackPressed();
        } else if (step.startsWith("tap:#")) {
            byId(root, step.substring(5)).performClick();
        } else if (step.startsWith("tap:")) {
            AppDriver.clickText(root, step.substring(4));
        } else if (step.startsWith("type:#")) {
            String[] parts = step.substring(6).split("=", 2);
            ((EditText) byId(root, parts[0])).setText(parts[1]);
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
        // Room for the drawer's delayed selection, loaders and the API's answers.
        AppDriver.idleFor(1500);
        AppDriver.waitUntil("the app to settle", () -> true);
    }

    private View byId(View root, String name) {
        int id = root.getResources().getIdentifier(name, "id", root.getContext().getPackageName());
        View view = root.findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("no view #" + name + " on screen");
        }
        return view;
    }

    private void show(Template template, int n, String step) throws Exception {
        System.out.println("== " + n + ": " + step);
        System.out.println("title: " + AppDriver.title(template));
        System.out.println("drawer: " + AppDriver.drawerEntries(template));
        System.out.println("screen: " + AppDriver.texts(template.findViewById(R.id.container)));
        View web = template.findViewById(R.id.webview_container);
        if (web != null) {
            // The host here has no web engine: say which page the web view was given.
            System.out.println("web page: " + shadowOf((WebView) web).getLastLoadedUrl());
        }
        if (AppDriver.shownDialog() != null) {
            System.out.println("dialog: " + AppDriver.dialogTexts());
        }
        File png = new File(out, String.format("%02d.png", n));
        AppDriver.savePng(template, png);
        System.out.println("png: " + png.getAbsolutePath());
    }
}
