package ru.pelraro.mailbox.cmd.resize;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * Where a picture is read from (a file or a content URI), kept so it can travel in an intent and
 * be opened again.
 */
public interface InputStreamWrapper extends Serializable {

    InputStream open(Context context) throws IOException;
}
