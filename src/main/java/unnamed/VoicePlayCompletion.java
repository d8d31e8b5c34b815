package unnamed;

import android.media.MediaPlayer;

import java.io.File;

/** When a talk-back clip uploaded to "/put_voice" has played: releases the player and deletes the clip. */
public final class VoicePlayCompletion implements MediaPlayer.OnCompletionListener {
    public final CameraHttpServer server;
    public final File file;

    public VoicePlayCompletion(CameraHttpServer server, File file) {
        this.server = server;
        this.file = file;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        player.release();
        if (server.voicePlayer == player) {
            server.voicePlayer = null;
        }
        file.delete();
    }
}
