/*
 * Looks in the Android exit history for a recent abnormal exit of the app's separate game process
 * and turns it into a timestamp and a readable report. Below API 30, or when since is zero or
 * negative, find returns null without querying anything. The API 30 calls sit in a nested class
 * that is reached only after the version check. For native crashes the report also gets a stack
 * summary parsed from the attached trace.
 */
package com.valbezo;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

final class GameExit {
    final long timestamp;
    final String details;

    private GameExit(long time, String info) {
        timestamp = time;
        details = info;
    }

    static GameExit find(Context context, long since) {
        if (Build.VERSION.SDK_INT >= 30 && since > 0) return Android30.find(context, since);
        return null;
    }

    private static final class Android30 {
        static GameExit find(Context context, long since) {
            ActivityManager manager = context.getSystemService(ActivityManager.class);
            if (manager == null) return null;
            String packageName = context.getPackageName();
            try {
                // This fetches up to 20 records for this package, and pid 0 means any process. The
                // first record that is recent enough, belongs to the process named with the :game
                // suffix and has a mapped reason is returned.
                for (ApplicationExitInfo item : manager.getHistoricalProcessExitReasons(packageName, 0, 20)) {
                    if (item.getTimestamp() < since || !item.getProcessName().equals(packageName + ":game")) continue;
                    String reason = reason(item.getReason());
                    // Reasons that map to null, such as ordinary self-initiated exits, are passed
                    // over.
                    if (reason == null) continue;
                    String details = "Android registrou " + reason + " no processo do jogo.\nMotivo Android: " + item.getReason()
                        + "\nStatus/sinal: " + item.getStatus()
                        + "\nMem\u00f3ria residente na \u00faltima amostra (KiB): " + item.getRss()
                        + "\nHor\u00e1rio: " + new Date(item.getTimestamp());
                    if (item.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE) {
                        try (InputStream trace = item.getTraceInputStream()) {
                            if (trace != null) details += NativeCrashTrace.summarize(trace);
                        } catch (IOException | RuntimeException ignored) {
                            details += "\nPilha nativa indispon\u00edvel.";
                        }
                    }
                    return new GameExit(item.getTimestamp(), details);
                }
            } catch (RuntimeException ignored) {
            }
            return null;
        }

        private static String reason(int key) {
            switch (key) {
                case ApplicationExitInfo.REASON_CRASH_NATIVE: return "falha nativa";
                case ApplicationExitInfo.REASON_CRASH: return "falha Java";
                case ApplicationExitInfo.REASON_ANR: return "falta de resposta";
                case ApplicationExitInfo.REASON_SIGNALED: return "encerramento por sinal";
                case ApplicationExitInfo.REASON_LOW_MEMORY: return "encerramento por falta de mem\u00f3ria";
                case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "uso excessivo de recursos";
                default: return null;
            }
        }
    }
}
