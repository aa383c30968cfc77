/*
 * Calls AppHost.noBackend() instead of startBackend() and then launches the app. It waits until
 * Robolectric reports a showing dialog, then compares the texts of that dialog's whole window, in
 * the order AppHost.texts gathers them, with the expected title, message and two button labels.
 */
package pt.beware.wdaa.jobs;

import android.app.Dialog;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import pt.beware.wdaa.AppHost;

import static org.junit.Assert.assertEquals;

/** The start without a connection: a first start, the backend out of reach, the splash's no-connection dialog in words. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class StartOfflineJobTest {

    @BeforeClass
    public static void noBackend() {
        AppHost.noBackend();
    }

    @Test
    public void firstStartWithoutConnectionAsksToTryAgainInWords() {
        AppHost.launch();
        // Requires the dialog to be showing as well as present, so a dialog that was created but
        // not yet shown, or already dismissed, does not end the wait.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("[No internet connection, No internet connection available at the moment, Please try again later., Cancel, Try again]",
                AppHost.texts(dialog.getWindow().getDecorView()).toString());
    }
}
