// Stand-in for com.github.hiteshsondhi88.libffmpeg.FFmpeg: the served AAR only carries Android device binaries,
// so this runs the host's ffmpeg (Debian's /usr/bin/ffmpeg) with the same arguments on a worker thread and
// reports each output line, then success or failure with the whole output, on the main thread.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    private static final String BINARY = "/usr/bin/ffmpeg";
    private static FFmpeg instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Process process;

    public static FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    public void loadBinary(LoadBinaryResponseHandler responseHandler) {
        responseHandler.onStart();
        if (new File(BINARY).canExecute()) {
            responseHandler.onSuccess();
        } else {
            responseHandler.onFailure();
        }
        responseHandler.onFinish();
    }

    public synchronized void execute(String[] cmd, final FFmpegExecuteResponseHandler responseHandler)
            throws FFmpegCommandAlreadyRunningException {
        if (process != null) {
            throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running, you are only allowed to run single command at a time");
        }
        List<String> command = new ArrayList<String>();
        command.add(BINARY);
        command.addAll(Arrays.asList(cmd));
        final Process started;
        try {
            started = new ProcessBuilder(command).redirectErrorStream(true).start();
        } catch (Exception e) {
            post(responseHandler, null, false, e.toString());
            return;
        }
        process = started;
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseHandler.onStart();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder output = new StringBuilder();
                boolean success = false;
                try {
                    // readLine also ends a line at '\r', which is how ffmpeg writes its progress lines
                    BufferedReader reader = new BufferedReader(new InputStreamReader(started.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append('\n');
                        final String progress = line;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (process == started) {
                                    responseHandler.onProgress(progress);
                                }
                            }
                        });
                    }
                    success = started.waitFor() == 0;
                } catch (Exception e) {
                    output.append(e.toString());
                }
                post(responseHandler, started, success, output.toString());
            }
        }).start();
    }

    private void post(final FFmpegExecuteResponseHandler responseHandler, final Process finished,
                      final boolean success, final String output) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (FFmpeg.this) {
                    if (finished != process) {
                        return; // killed: no more callbacks
                    }
                    process = null;
                }
                if (success) {
                    responseHandler.onSuccess(output);
                } else {
                    responseHandler.onFailure(output);
                }
                responseHandler.onFinish();
            }
        });
    }

    public synchronized boolean killRunningProcesses() {
        if (process == null) {
            return false;
        }
        process.destroy();
        process = null;
        return true;
    }
}
