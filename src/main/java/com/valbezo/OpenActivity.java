/*
 * Launcher screen that first reports any abnormal game exit not yet reported, then installs the
 * bundled game data if needed, and finally starts the game activity and checks how it ended. On a
 * fresh start checkPreviousExit runs first. Only when it finds nothing, or the user taps Continue,
 * does startPreparation run prepare on a worker thread. prepare extracts data.zip into a staging
 * folder, verifies it, swaps it into place and launches MainActivity for a result. When that
 * result arrives, checkGameExit uses the exit history and status files to either show a shareable
 * report or finish.
 */
package com.valbezo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class OpenActivity extends Activity {
    private static final String NATIVE_VERSION = "bolzot-1530-1.4.2";
    private TextView status;
    private ProgressBar progress;
    private boolean started = false;
    private long launchTime;
    /**
     * This is the full text sent by the Share button and is rebuilt on every showFailure call,
     * while the dialog itself shows only the details.
     */
    private String failure = "";

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(48, 32, 48, 32);
        root.setBackgroundColor(0xff101c22);
        TextView title = new TextView(this);
        title.setText("BOLZOT 1.5.8");
        title.setTextColor(0xffffd577);
        title.setTextSize(25);
        root.addView(title);
        status = new TextView(this);
        status.setText("Preparando o jogo...");
        status.setTextColor(0xffffffff);
        status.setTextSize(18);
        status.setPadding(0, 24, 0, 24);
        root.addView(status);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        root.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 24));
        setContentView(root);
        // After recreation with the game already launched, neither the exit check nor the
        // preparation runs again; the activity result still triggers the check.
        if (state != null && state.getBoolean("started")) {
            started = true;
            launchTime = state.getLong("launchTime");
        } else {
            checkPreviousExit();
        }
    }

    private void startPreparation() {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                prepare();
            }
        }, "BolzOT-AssetInstaller");
        worker.start();
    }

    /**
     * Reading stops at end of file or once at least 16000 bytes are buffered. The check comes
     * after each read, so one extra 4096-byte chunk can follow, for at most 20095 bytes.
     */
    private static String read(File file) throws IOException {
        try (InputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) != -1 && output.size() < 16000;) output.write(buffer, 0, read);
            return output.toString("UTF-8");
        }
    }

    private static void write(File file, String value) throws IOException {
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(value.getBytes("UTF-8"));
            // sync forces the bytes to storage before the staging folder is renamed into place.
            output.getFD().sync();
        }
    }

    private void prepare() {
        try {
            long update = getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;
            SharedPreferences settings = getSharedPreferences("bolzot-asset-generation", MODE_PRIVATE);
            File filesDir = getFilesDir();
            File assets = new File(filesDir, "game_data");
            File version = new File(assets, ".bolzot-assets-version");
            // Data counts as current only when the saved package update time matches, the marker
            // holds NATIVE_VERSION and init.lua exists; any mismatch leads to a reinstall.
            boolean current = settings.getLong("apk-update", 0) == update && version.isFile()
                && read(version).trim().equals(NATIVE_VERSION) && new File(assets, "init.lua").isFile();
            if (!current) {
                File staging = new File(filesDir, "game_data.preparing-153");
                // Leftovers from an interrupted earlier attempt are removed before extracting into
                // the same folder.
                AssetInstaller.clearStaging(staging, filesDir);
                if (filesDir.getUsableSpace() < 980845840L) {
                    throw new IOException("Espaco insuficiente. Libere pelo menos 1,0 GB no armazenamento interno e tente novamente.");
                }
                // A single-element array lets the anonymous callback change the last refresh time,
                // which limits label updates to one every 250 ms.
                long[] lastUpdate = {0};
                long bytes = AssetInstaller.extract(getAssets().open("data.zip"), staging, new AssetInstaller.Progress() {
                    @Override
                    public void update(long bytes, int entries) {
                        long now = System.currentTimeMillis();
                        if (now - lastUpdate[0] > 250) {
                            lastUpdate[0] = now;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // Integer division shows whole MiB, so 5767168 bytes displays
                                    // as 5 MB.
                                    status.setText("Instalando recursos: " + (bytes / (1024 * 1024)) + " MB. Aguarde...");
                                }
                            });
                        }
                    }
                });
                // The total extracted size and the package version must both equal fixed expected
                // values before anything touches the live folder.
                if (bytes != 846628112L) throw new IOException("Recursos incompletos: tamanho divergente");
                String installedVersion = read(new File(staging, ".package-version")).trim();
                if (!installedVersion.equals("1.4.2")) throw new IOException("Versao de recursos incorreta");
                // The marker is written only into staging data that has passed both checks.
                write(new File(staging, ".bolzot-assets-version"), NATIVE_VERSION);
                // The old data is moved aside under a timestamped name rather than deleted, and a
                // rename back is attempted if the new folder cannot be moved in.
                File previous = new File(filesDir, "game_data.previous-153-" + System.currentTimeMillis());
                boolean replacing = assets.exists();
                if (replacing && !assets.renameTo(previous)) throw new IOException("Nao foi possivel preservar os recursos anteriores");
                if (!staging.renameTo(assets)) {
                    if (replacing) previous.renameTo(assets);
                    throw new IOException("Nao foi possivel ativar os recursos");
                }
                // The update time is stored only after the swap, so an earlier failure leaves
                // current false and the next launch installs again.
                if (!settings.edit().putLong("apk-update", update).commit()) throw new IOException("Erro salvando a versao dos recursos");
            }
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        started = true;
                        launchTime = System.currentTimeMillis();
                        status.setText("Abrindo BolzOT...");
                        // Request code 42 is what onActivityResult matches to run the post-game
                        // check.
                        startActivityForResult(new Intent().setClassName(OpenActivity.this, "com.valbezo.MainActivity"), 42);
                    } catch (Throwable error) {
                        showFailure(error.toString());
                    }
                }
            });
        } catch (Throwable error) {
            runOnUiThread(new Runnable() {
                public void run() {
                    showFailure(error.toString());
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        state.putBoolean("started", started);
        state.putLong("launchTime", launchTime);
        super.onSaveInstanceState(state);
    }

    private void checkPreviousExit() {
        // The search looks back at most 48 hours and never reaches the last reported exit: a
        // stored reportedExit of T gives a lower bound of T + 1 ms.
        long minimum = Math.max(System.currentTimeMillis() - 48L * 60 * 60 * 1000,
            getPreferences(MODE_PRIVATE).getLong("reportedExit", 0) + 1);
        checkGameExit(minimum, true);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // launchTime limits the search to exits that happened after this launch.
        if (request == 42) checkGameExit(launchTime, false);
    }

    private void checkGameExit(long minimum, boolean previous) {
        Thread worker = new Thread(() -> {
            GameExit exit = GameExit.find(this, minimum);
            // After a launch there is one retry 750 ms later; below API 30 find always returns
            // null, so the wait is skipped there.
            if (exit == null && !previous && Build.VERSION.SDK_INT >= 30) {
                SystemClock.sleep(750);
                exit = GameExit.find(this, minimum);
            }
            GameExit reported = exit;
            runOnUiThread(() -> {
                // If the activity ended while the worker ran, no dialog is shown.
                if (isFinishing() || isDestroyed()) return;
                if (reported != null) {
                    // Storing the timestamp keeps checkPreviousExit from reporting the same exit
                    // again.
                    getPreferences(MODE_PRIVATE).edit().putLong("reportedExit", reported.timestamp).apply();
                    showFailure(reported.details, previous);
                } else if (previous) {
                    startPreparation();
                } else {
                    try {
                        File startup = new File(getFilesDir(), "game_data/startup-status.txt");
                        // A startup status beginning with FALHA is reported, a native status
                        // saying the engine ended normally simply finishes, and otherwise only a
                        // very short session is reported.
                        if (startup.isFile() && read(startup).startsWith("FALHA")) {
                            showFailure(read(startup));
                            return;
                        }
                        File nativeStatus = new File(getFilesDir(), "startup-native-status.txt");
                        if (nativeStatus.isFile() && read(nativeStatus).startsWith("motor encerrado normalmente")) {
                            finish();
                            return;
                        }
                        // A quick exit without any recorded cause is still reported
                        if (launchTime > 0 && System.currentTimeMillis() - launchTime < 30_000) {
                            showFailure("O jogo fechou sem uma causa registrada pelo Android.");
                            return;
                        }
                    } catch (IOException ignored) {}
                    // An unreadable status file also ends here, so the activity finishes without a
                    // report.
                    finish();
                }
            });
        }, "BolzOT-GameExit");
        worker.start();
    }

    private void showFailure(String details) {
        showFailure(details, false);
    }

    private void showFailure(String details, boolean previous) {
        failure = "BolzOT 1.5.8 | Android " + Build.VERSION.RELEASE + " | " + Build.MANUFACTURER + " " + Build.MODEL
            + " | ABI " + Arrays.toString(Build.SUPPORTED_ABIS) + "\n" + details;
        // Each status file that exists is appended to the shared text within read's size limit;
        // unreadable files are skipped.
        for (String name : new String[] {"startup-native-status.txt", "game_data/startup-status.txt", "game_data/startup-interface-error.txt"}) {
            try {
                File file = new File(getFilesDir(), name);
                if (file.isFile()) failure += "\n" + name + ": " + read(file);
            } catch (Exception ignored) {
            }
        }
        // For a previous exit the preparing screen stays as it is, because preparation follows the
        // dialog.
        if (!previous) {
            status.setText("O jogo foi fechado. Compartilhe o erro para verificarmos sem USB.");
            progress.setVisibility(View.GONE);
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(previous ? "Fechamento anterior do BolzOT" : "O BolzOT foi fechado")
            .setMessage(details)
            .setPositiveButton("Compartilhar erro", null)
            .setNegativeButton(previous ? "Continuar" : "Fechar", (d, w) -> {
                // Continue moves on to preparation after an earlier exit, while Close ends the
                // activity after the current one.
                if (previous) startPreparation(); else finish();
            })
            .setCancelable(false)
            .create();
        dialog.show();
        // The listener is replaced after show so Share opens the chooser without dismissing the
        // dialog, which lets the user share again or still choose the other button.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, failure);
            startActivity(Intent.createChooser(share, "Enviar erro do BolzOT"));
        });
    }
}
