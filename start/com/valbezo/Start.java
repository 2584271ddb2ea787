package com.valbezo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: runs the launcher in Robolectric from the manifest's launcher intent, as Android
 * would, and plays the host's part for the game. Run it with mvn test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = open(launch);
        ViewGroup root = (ViewGroup) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        TextView status = (TextView) root.getChildAt(1);
        String shown = "";
        while (true) {
            if (!status.getText().toString().equals(shown)) System.out.println(shown = status.getText().toString());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println(shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
                System.out.println("-- parou: o dialogo espera o usuario");
                return;
            }
            if (launcher.isFinishing()) {
                System.out.println("-- parou: o lancador fechou");
                return;
            }
            // The host starts the game and hands its result back with the launcher's request code.
            ShadowActivity.IntentForResult game = shadowOf(launcher).getNextStartedActivityForResult();
            if (game != null) {
                Activity engine = open(game.intent);
                shadowOf(launcher).callOnActivityResult(game.requestCode, shadowOf(engine).getResultCode(), shadowOf(engine).getResultIntent());
            }
            Thread.sleep(20);
            // The workers post to the main looper, which only runs here.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }
}
