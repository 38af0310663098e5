/*
 * Decodes a picture from a serialized stream wrapper in the intent and shows it. On Done it writes
 * the picture's centred square as a JPEG into the cache directory and returns the path. The
 * decoded bitmap is the state crop works on. The Done listener is attached only after decoding
 * succeeded, so crop never sees a null picture.
 */
package ru.pelraro.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import park.hotm.email.app.R;

import ru.pelraro.mailbox.cmd.resize.InputStreamWrapper;

/**
 * Shows the chosen picture and, on Done, cuts the largest centred square out of it into a JPEG
 * file; the result carries the file's path as "extra_file_path". A picture that cannot be read
 * ends the screen cancelled.
 */
public class CropAvatarActivity extends AppCompatActivity {

    private Bitmap picture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_avatar_activity);
        InputStreamWrapper source = (InputStreamWrapper) getIntent().getSerializableExtra("extra_input_stream_wrapper");
        // try-with-resources closes the stream however decoding ends. decodeStream returns null
        // for data that is not an image, so a read error and undecodable data both end in the null
        // check below.
        try (InputStream in = source.open(this)) {
            picture = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            picture = null;
        }
        if (picture == null) {
            Toast.makeText(this, R.string.registration_error_picture, Toast.LENGTH_SHORT).show();
            // The return keeps the rest of onCreate from touching the null picture, since finish
            // alone does not stop this method.
            finish();
            return;
        }
        ((ImageView) findViewById(R.id.crop_image)).setImageBitmap(picture);
        findViewById(R.id.crop_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                crop();
            }
        });
    }

    private void crop() {
        int side = Math.min(picture.getWidth(), picture.getHeight());
        // The offsets centre the square on the longer side. A 400×300 picture gives side 300, a
        // left edge of (400 - 300) / 2 = 50 and a top edge of 0.
        Bitmap square = Bitmap.createBitmap(picture, (picture.getWidth() - side) / 2, (picture.getHeight() - side) / 2, side, side);
        // Millisecond time in the name makes a new file on each press of Done instead of
        // overwriting an earlier one.
        File file = new File(getCacheDir(), "avatar_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 90 on the 0 to 100 JPEG scale.
            square.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Toast.makeText(this, R.string.registration_error_picture, Toast.LENGTH_SHORT).show();
            // A failed write shows the error but keeps the screen open, so Done can be pressed
            // again.
            return;
        }
        setResult(Activity.RESULT_OK, new Intent().putExtra("extra_file_path", file.getAbsolutePath()));
        finish();
    }
}
