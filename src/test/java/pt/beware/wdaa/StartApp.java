/*
 * Walks through the app's start-up as one test. The backend choice is set once, before the app
 * first reads it. launch opens the launcher activity. Each loop step then runs the looper briefly,
 * prints the activity's shown texts, saves its screenshot and opens the next activity the app
 * starts. The walk ends when no activity starts within the wait, after printing any dialog left
 * showing.
 */
package pt.beware.wdaa;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * Starts the app as Android would, with Robolectric as its host: backend replacement running (unless
 * -Dstart.backend=false), BaseApp from the manifest, the launcher intent, then each screen the app opens.
 * Prints each activity and its texts; saves a screenshot of each under target/screens/.
 * Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp", shadows = ShadowGoogleApiAvailability.class)
public class StartApp {

    @BeforeClass
    public static void backend() {
        // Defaults to true; with -Dstart.backend=false the app is pointed at a port where nothing
        // answers.
        if (Boolean.parseBoolean(System.getProperty("start.backend", "true"))) {
            AppHost.startBackend();
        } else {
            AppHost.noBackend();
        }
    }

    @Test
    public void start() throws Exception {
        ActivityController<? extends Activity> screen = AppHost.launch();
        // n numbers the screens from 1 and names each screenshot, for example 1-SplashScreen.png
        // for the first.
        for (int n = 1; screen != null; n++) {
            Activity activity = screen.get();
            // Gives the new screen 300 ms of looper work before its texts and screenshot are
            // taken.
            AppHost.run(300);
            show(n, activity);
            // Waits 30000 ms unless -Dstart.wait gives another number of milliseconds.
            Intent next = AppHost.waitForNextActivity(Long.getLong("start.wait", 30000));
            if (next == null) {
                // With no new activity, a dialog still showing over the last one is printed with
                // its texts before the walk stops.
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    System.out.println("== dialog over " + activity.getClass().getSimpleName());
                    for (String text : AppHost.texts(dialog.getWindow().getDecorView())) {
                        System.out.println("   " + text);
                    }
                }
                System.out.println("== no further screen opened");
                break;
            }
            // The opened activity becomes the screen of the next loop step.
            screen = AppHost.open(next);
        }
    }

    private static void show(int n, Activity activity) throws Exception {
        System.out.println("== activity: " + activity.getClass().getName());
        for (String text : AppHost.texts(activity.getWindow().getDecorView())) {
            System.out.println("   " + text);
        }
        // The relative path resolves against the working directory.
        File png = new File("target/screens/" + n + "-" + activity.getClass().getSimpleName() + ".png");
        AppHost.screenshot(activity, png);
        System.out.println("   screenshot: " + png);
    }
}
