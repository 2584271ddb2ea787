/*
 * Drives the OpenActivity launcher under Robolectric through its whole flow. It covers reports of
 * the game process's earlier exits, install of an asset data.zip into files/game_data, launch of
 * the game for a result with request code 42, and reports of startup failures. Tests fake the
 * asset with a temporary APK, fake exit records on the shadow ActivityManager, and hand results
 * back through callOnActivityResult. Worker results reach the UI only when waitFor idles the main
 * looper. Files and preferences persist across launch() calls within one test, so a second launch
 * sees what the first left.
 */
package com.valbezo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OpenActivityTest {
    /**
     * The byte total the installer expects across all entries. Each "1.4.2\n" data with total 0
     * fails with "tamanho divergente". In the full install, "-- teste\n" (9 bytes) plus "1.4.2\n"
     * (6 bytes) take 15, so filler.bin holds FULL_SIZE - 15 bytes.
     */
    private static final long FULL_SIZE = 846628112L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final File files = app.getFilesDir();

    /** Starts the launcher as Android does, from the manifest's launcher intent. */
    private ActivityController<OpenActivity> launch() {
        // setup runs create, start and resume, so the launcher's checks begin before this returns.
        return Robolectric.buildActivity(OpenActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
    }

    /** Runs the main looper, which the launcher's workers post to, until done holds. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 120 s, sleeping 10 ms between rounds so the worker threads make
        // progress. It fails with "tempo esgotado" if done never holds.
        for (long end = System.currentTimeMillis() + 120_000; ; Thread.sleep(10)) {
            // idle runs only the tasks already posted; the background workers keep running on
            // their own threads.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("tempo esgotado", System.currentTimeMillis() < end);
        }
    }

    private static AlertDialog dialog() throws InterruptedException {
        // Requires the latest dialog to be showing, so a dialog that has already been dismissed
        // does not satisfy the wait.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(UTF_8));
    }

    /**
     * Status 6 and RSS 2048 show up in the report text as "Status/sinal: 6" and the
     * resident-memory line. A null trace leaves the record without a trace stream.
     */
    private void exit(String process, int reason, long time, byte[] trace) {
        ApplicationExitInfoBuilder exit = ApplicationExitInfoBuilder.newBuilder().setProcessName(process).setReason(reason).setTimestamp(time).setStatus(6).setRss(2048);
        if (trace != null) exit.setTraceInputStream(new ByteArrayInputStream(trace));
        shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(exit.build());
    }

    private String game() {
        // Only exits of this process name are reported; the main package process is ignored.
        return app.getPackageName() + ":game";
    }

    /**
     * Makes a data.zip of the given name and text pairs, padded with filler.bin up to total bytes,
     * and adds it to the app's assets the way an APK carries it. It wins over src/main/assets.
     */
    private void useData(long total, String... entries) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(data)) {
            // Entries come as name/text pairs; each text's length is taken off total, which
            // matches the byte count for the ASCII texts used here.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(UTF_8));
                total -= entries[i + 1].length();
            }
            // filler.bin is always added, even when total is already 0 or less; in that case it
            // stays empty and the size check fails.
            zip.putNextEntry(new ZipEntry("filler.bin"));
            byte[] zeros = new byte[1 << 20];
            // Writes 1 MiB of zeros per round; the last round writes only what remains of total.
            for (; total > 0; total -= zeros.length) zip.write(zeros, 0, (int) Math.min(total, zeros.length));
        }
        // The zip is wrapped as assets/data.zip in a temporary APK so that getAssets can open it
        // like a packaged asset.
        File apk = File.createTempFile("data", ".apk", app.getCacheDir());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/data.zip"));
            data.writeTo(zip);
        }
        app.getAssets().addAssetPath(apk.getPath());
    }

    /** Leaves current data of an earlier install, so the launcher goes straight to the game. */
    private ActivityController<OpenActivity> launchGame() throws Exception {
        // init.lua, the version tag and an apk-update equal to the package's lastUpdateTime
        // together make the launcher treat the data as current and skip the install.
        write(new File(files, "game_data/init.lua"), "");
        write(new File(files, "game_data/.bolzot-assets-version"), "bolzot-1530-1.4.2");
        app.getSharedPreferences("bolzot-asset-generation", 0).edit()
            .putLong("apk-update", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).lastUpdateTime).commit();
        ActivityController<OpenActivity> launcher = launch();
        waitFor(() -> shadowOf(launcher.get()).peekNextStartedActivityForResult() != null);
        // Consumes the pending game start so later peeks see only new starts.
        shadowOf(launcher.get()).getNextStartedActivityForResult();
        return launcher;
    }

    @Test
    public void launcherScreenShowsTitleStatusAndProgress() throws Exception {
        // With total 0 the install fails, which gives the status line its closing text.
        useData(0, "init.lua", "", ".package-version", "1.4.2\n");
        // The content view's first child holds the title, the status line and the progress bar, in
        // that order.
        ViewGroup root = (ViewGroup) ((ViewGroup) launch().get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("BOLZOT 1.5.8", ((TextView) root.getChildAt(0)).getText().toString());
        assertTrue(root.getChildAt(2) instanceof ProgressBar);
        // The status line reads the closing message only once the failure dialog is up.
        dialog();
        assertEquals("O jogo foi fechado. Compartilhe o erro para verificarmos sem USB.", ((TextView) root.getChildAt(1)).getText().toString());
    }

    @Test
    public void earlierGameCrashIsReportedOnceThenTheInstallGoesOn() throws Exception {
        useData(0, "init.lua", "", ".package-version", "1.4.2\n");
        // A game-process crash one minute old. REASON_CRASH appears as "Motivo Android: 4".
        exit(game(), ApplicationExitInfo.REASON_CRASH, System.currentTimeMillis() - 60_000, null);
        launch();
        AlertDialog earlier = dialog();
        assertEquals("Fechamento anterior do BolzOT", shadowOf(earlier).getTitle());
        assertTrue(message(earlier), message(earlier).startsWith("Android registrou falha Java no processo do jogo.\nMotivo Android: 4\nStatus/sinal: 6\n"
            + "Mem\u00f3ria residente na \u00faltima amostra (KiB): 2048\nHor\u00e1rio: "));
        assertEquals("Continuar", earlier.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Continuar lets the install go on, and the install then fails on the size check.
        earlier.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AlertDialog install = dialog();
        assertTrue(message(install), message(install).endsWith("tamanho divergente"));
        install.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The second launch goes straight to the install failure, so each exit record is reported
        // only once.
        launch();
        assertEquals("O BolzOT foi fechado", shadowOf(dialog()).getTitle());
    }

    @Test
    public void userExitsOtherProcessesAndOldExitsAreNotReported() throws Exception {
        useData(0, "init.lua", "", ".package-version", "1.4.2\n");
        long now = System.currentTimeMillis();
        // User-requested exits are not reported.
        exit(game(), ApplicationExitInfo.REASON_USER_REQUESTED, now - 1000, null);
        // A crash of the main package process is not reported.
        exit(app.getPackageName(), ApplicationExitInfo.REASON_CRASH, now - 1000, null);
        // A game crash 49 hours old is not reported, so the first dialog is the install failure.
        exit(game(), ApplicationExitInfo.REASON_CRASH, now - 49L * 60 * 60 * 1000, null);
        launch();
        assertEquals("O BolzOT foi fechado", shadowOf(dialog()).getTitle());
    }

    @Test
    public void nativeCrashReportShowsTheCrashedThreadStack() throws Exception {
        // Reuses the protobuf builders so the report must end with the same stack line that
        // summarize produces.
        byte[] frame = NativeCrashTraceTest.message(1, 0x1a2bL, 4, "abort", 6, "/system/lib64/libc.so", 8, "b1d");
        exit(game(), ApplicationExitInfo.REASON_CRASH_NATIVE, System.currentTimeMillis() - 1000, NativeCrashTraceTest.tombstone(7, frame));
        launch();
        AlertDialog report = dialog();
        assertTrue(message(report), message(report).startsWith("Android registrou falha nativa no processo do jogo."));
        assertTrue(message(report), message(report).endsWith("\nPilha da falha nativa:\n#0 pc 0x1a2b libc.so abort BuildId=b1d"));
    }

    @Test
    public void brokenTombstoneIsReportedAsUnavailable() throws Exception {
        // A single byte with wire type 3 makes the trace unreadable; the report still shows,
        // ending in the unavailable line.
        exit(game(), ApplicationExitInfo.REASON_CRASH_NATIVE, System.currentTimeMillis() - 1000, new byte[] {(6 << 3) | 3});
        launch();
        assertTrue(message(dialog()).endsWith("\nPilha nativa indispon\u00edvel."));
    }

    @Test
    public void installsTheDataThenLaunchesTheGameAndClosesAfterItsNormalEnd() throws Exception {
        // A leftover staging folder and a stale file in game_data, both of which the install must
        // remove.
        write(new File(files, "game_data.preparing-153/interrompido.txt"), "x");
        write(new File(files, "game_data/antigo.txt"), "x");
        useData(FULL_SIZE, "init.lua", "-- teste\n", ".package-version", "1.4.2\n");
        ActivityController<OpenActivity> controller = launch();
        OpenActivity launcher = controller.get();
        // A rotation during the install keeps this activity, so no second install starts.
        Configuration rotated = new Configuration(launcher.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The same activity instance after rotation shows that no second launcher, and so no
        // second install, started.
        assertSame(launcher, controller.configurationChange(rotated).get());
        waitFor(() -> shadowOf(launcher).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult game = shadowOf(launcher).getNextStartedActivityForResult();
        // 42 is the request code that the other tests pass to callOnActivityResult.
        assertEquals(42, game.requestCode);
        assertEquals("com.valbezo.MainActivity", game.intent.getComponent().getClassName());
        assertEquals("bolzot-1530-1.4.2", new String(Files.readAllBytes(new File(files, "game_data/.bolzot-assets-version").toPath()), UTF_8));
        assertEquals(FULL_SIZE - 15, new File(files, "game_data/filler.bin").length());
        assertFalse(new File(files, "game_data.preparing-153").exists());
        assertFalse(new File(files, "game_data/interrompido.txt").exists());
        assertFalse(new File(files, "game_data/antigo.txt").exists());
        // The replaced data is kept in exactly one folder named with the game_data.previous-153-
        // prefix.
        assertEquals(1, files.listFiles((folder, name) -> name.startsWith("game_data.previous-153-")).length);
        // The host's part: it runs the engine's stand-in and hands its result back.
        Activity engine = Robolectric.buildActivity(MainActivity.class, game.intent).setup().get();
        shadowOf(launcher).callOnActivityResult(game.requestCode, shadowOf(engine).getResultCode(), shadowOf(engine).getResultIntent());
        // The game's OK result after its normal-end line makes the launcher finish with no dialog.
        waitFor(launcher::isFinishing);
        // The same APK finds its data current, so the next start skips the install.
        new File(files, "game_data/filler.bin").delete();
        // Had the install run again, filler.bin would reappear, which the assertion below rules
        // out.
        OpenActivity again = launch().get();
        waitFor(() -> shadowOf(again).peekNextStartedActivityForResult() != null);
        assertFalse(new File(files, "game_data/filler.bin").exists());
    }

    /**
     * Every install failure shows "O BolzOT foi fechado" with the IOException text, and its Fechar
     * button finishes the launcher. The idle call lets the click's posted work run before
     * isFinishing is checked.
     */
    private void assertInstallFails(String expected, long total, String... entries) throws Exception {
        useData(total, entries);
        OpenActivity launcher = launch().get();
        AlertDialog failure = dialog();
        assertEquals("O BolzOT foi fechado", shadowOf(failure).getTitle());
        assertEquals("java.io.IOException: " + expected, message(failure));
        assertEquals("Fechar", failure.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        failure.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void badDataEndsInFailureAndLeavesTheInstalledData() throws Exception {
        write(new File(files, "game_data/init.lua"), "antigo");
        // Total 0 fails the size check.
        assertInstallFails("Recursos incompletos: tamanho divergente", 0, "init.lua", "", ".package-version", "1.4.2\n");
        // Without init.lua the data counts as incomplete.
        assertInstallFails("Recursos incompletos", 0, ".package-version", "1.4.2\n");
        // A name that climbs out with ../ is rejected before anything is written outside
        // game_data.
        assertInstallFails("Caminho de recurso invalido", 0, "../fora.txt", "x", "init.lua", "", ".package-version", "1.4.2\n");
        // The full size with version 1.4.1 passes the size check but fails on the version.
        assertInstallFails("Versao de recursos incorreta", FULL_SIZE, "init.lua", "", ".package-version", "1.4.1\n");
        // After all four failures, game_data still holds only the old init.lua, so a failed
        // install never touches the installed data.
        assertEquals(1, new File(files, "game_data").list().length);
        assertEquals("antigo", new String(Files.readAllBytes(new File(files, "game_data/init.lua").toPath()), UTF_8));
        assertFalse(new File(files, "fora.txt").exists());
    }

    @Test
    public void clearStagingRefusesAFolderOfAnotherNameOrParent() throws Exception {
        write(new File(files, "game_data/init.lua"), "");
        write(new File(files, "outra/game_data.preparing-153/init.lua"), "");
        // Refused because the folder lacks the staging name.
        assertThrows(IOException.class, () -> AssetInstaller.clearStaging(new File(files, "game_data"), files));
        // Refused because the staging-named folder is not directly under files; both folders
        // survive.
        assertThrows(IOException.class, () -> AssetInstaller.clearStaging(new File(files, "outra/game_data.preparing-153"), files));
        assertTrue(new File(files, "game_data/init.lua").exists());
        assertTrue(new File(files, "outra/game_data.preparing-153/init.lua").exists());
    }

    @Test
    public void startupFailureIsShownAndSharedWithTheStatusFiles() throws Exception {
        OpenActivity launcher = launchGame().get();
        // The status files are written after the game starts, so the result handler reads them
        // only when the result arrives.
        write(new File(files, "game_data/startup-status.txt"), "FALHA ao ler init.lua");
        write(new File(files, "startup-native-status.txt"), "motor encerrado normalmente");
        shadowOf(launcher).callOnActivityResult(42, Activity.RESULT_OK, null);
        AlertDialog failure = dialog();
        assertEquals("FALHA ao ler init.lua", message(failure));
        // The positive button shares the report through a chooser. The text begins with the
        // version header, continues with the message, and ends with each status file labelled by
        // its path. The dialog stays open and the launcher keeps running.
        failure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent chooser = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("BolzOT 1.5.8 | Android "));
        assertTrue(text, text.endsWith("\nFALHA ao ler init.lua\nstartup-native-status.txt: motor encerrado normalmente"
            + "\ngame_data/startup-status.txt: FALHA ao ler init.lua"));
        assertTrue(failure.isShowing());
        assertFalse(launcher.isFinishing());
    }

    @Test
    public void quickExitWithoutACauseIsReported() throws Exception {
        OpenActivity launcher = launchGame().get();
        // With no status file and no exit record, a result right after the launch is treated as a
        // quick exit.
        shadowOf(launcher).callOnActivityResult(42, Activity.RESULT_OK, null);
        assertEquals("O jogo fechou sem uma causa registrada pelo Android.", message(dialog()));
    }

    @Test
    public void gameExitRecordedAfterTheLaunchIsReported() throws Exception {
        OpenActivity launcher = launchGame().get();
        // An exit recorded after the launch time is reported when the result arrives.
        exit(game(), ApplicationExitInfo.REASON_LOW_MEMORY, System.currentTimeMillis(), null);
        shadowOf(launcher).callOnActivityResult(42, Activity.RESULT_OK, null);
        AlertDialog failure = dialog();
        assertEquals("O BolzOT foi fechado", shadowOf(failure).getTitle());
        assertTrue(message(failure), message(failure).startsWith("Android registrou encerramento por falta de mem\u00f3ria no processo do jogo."));
    }

    @Test
    public void recreatedLauncherNeitherChecksNorLaunchesAgainButHandlesTheResult() throws Exception {
        // recreate rebuilds the launcher from its saved state after the game has already started.
        OpenActivity recreated = launchGame().recreate().get();
        // A check would find the data current and launch the game again at once.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // No new start means the recreated launcher neither rechecked the data nor relaunched the
        // game.
        assertNull(shadowOf(recreated).peekNextStartedActivityForResult());
        shadowOf(recreated).callOnActivityResult(42, Activity.RESULT_OK, null);
        // The restored launch time makes this a quick exit.
        assertEquals("O jogo fechou sem uma causa registrada pelo Android.", message(dialog()));
    }
}
