package ru.pelraro.util.push;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.File;

import park.hotm.email.app.R;

/**
 * The sounds a notification can make: a sound of the program, a sound file the user chose, or
 * none. A chosen file must exist, be 1 MB at most and play.
 */
public class NotificationSound {

    static final String PREF_SOUND_FILE = "push_sound_file";
    static final long MAX_SOUND_FILE_BYTES = 1024 * 1024;

    public enum Sound {
        DEFAULT(R.raw.push_sound_default, R.string.push_sound_default),
        FILE(0, R.string.push_sound_file),
        EMPTY(0, R.string.push_sound_empty);

        private final int rawId;
        private final int titleId;

        Sound(int rawId, int titleId) {
            this.rawId = rawId;
            this.titleId = titleId;
        }

        /** The program's sound, 0 for FILE and EMPTY. */
        public int getRawId() {
            return rawId;
        }

        public int getTitleId() {
            return titleId;
        }
    }

    public Sound getDefaultSound(Context context) {
        return Sound.DEFAULT;
    }

    /**
     * Where the sound plays from: the program's resource, or the chosen file (a file that was never
     * chosen gives the path of none, which doesn't play). Null for EMPTY.
     */
    public Uri getSoundUri(Context context, Sound sound) {
        if (sound == Sound.FILE) {
            String path = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_SOUND_FILE, "");
            return Uri.fromFile(new File(path));
        }
        if (sound == Sound.EMPTY) {
            return null;
        }
        return new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(context.getPackageName()).appendPath(String.valueOf(sound.getRawId())).build();
    }

    public boolean verifySoundFile(File file) {
        return file.isFile();
    }

    public boolean verifySoundSize(File file) {
        return file.length() <= MAX_SOUND_FILE_BYTES;
    }

    /** Whether a player can get the file ready. */
    public boolean verifyCanBePlayed(Context context, File file) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(context, Uri.fromFile(file));
            player.prepare();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            player.release();
        }
    }

    /** Keeps the file as the FILE sound. */
    public boolean setSoundFile(Context context, File file) {
        return PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PREF_SOUND_FILE, file.getAbsolutePath()).commit();
    }
}
