/*
 * Runs SaveImageCommand on a content resolver whose output for one content URI Robolectric
 * redirects to an in-memory stream. The test then checks that the command reports OK and that
 * something was written.
 */
package ru.pelraro.imageloader.cmd;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

import ru.pelraro.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.CommandStatus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SaveImageCommandTest {

    @Test
    public void writesTheBitmapToTheUri() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Uri uri = Uri.parse("content://media/external/images/media/1");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // After this call, opening an output stream for this URI through the resolver writes into
        // `written`.
        shadowOf(context.getContentResolver()).registerOutputStream(uri, written);
        // A small 4x4 ARGB bitmap is enough to make the encoder produce non-empty output.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);

        CommandStatus<?> status = new SaveImageCommand(context.getContentResolver(),
                new SaveImageCommand.Params(bitmap, uri, "0")).execute(new RequestArbiter()).getOrThrow();

        assertTrue(status instanceof CommandStatus.OK);
        // A non-zero size shows only that bytes were written; the image format itself is not
        // checked.
        assertTrue(written.size() > 0);
    }
}
