// Stand-in for com.github.hiteshsondhi88.libffmpeg's exception (the served AAR only carries device binaries).
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegCommandAlreadyRunningException extends Exception {

    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }
}
