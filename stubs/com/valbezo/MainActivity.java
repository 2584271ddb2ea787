package com.valbezo;

import android.app.Activity;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the game engine's activity (the native client, not part of this source): it only
 * writes the engine's normal-end line, so the launcher's flow can run.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        try (FileOutputStream output = new FileOutputStream(new File(getFilesDir(), "startup-native-status.txt"))) {
            output.write("motor encerrado normalmente\n".getBytes("UTF-8"));
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
        setResult(RESULT_OK);
        finish();
    }
}
