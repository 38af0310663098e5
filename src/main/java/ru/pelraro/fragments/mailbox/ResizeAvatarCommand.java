/*
 * Decodes an image file to a square bitmap of params.size pixels per side. It first reads only the
 * file's dimensions, then picks the largest power-of-two subsample that keeps both sides at least
 * the target size, and finally scales the result to the exact square, which does not keep the
 * aspect ratio.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ExecutorSelector;

/**
 * Reads an avatar file scaled down to a square of the given size, for its preview. A file that
 * cannot be decoded gives a Result without a bitmap.
 */
public class ResizeAvatarCommand extends Command<ResizeAvatarCommand.Params, ResizeAvatarCommand.Result> {

    public ResizeAvatarCommand(Context context, Params params) {
        super(params);
    }

    @Override
    protected Result onExecute(ExecutorSelector selector) {
        Params params = getParams();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // With inJustDecodeBounds the decode reads only outWidth and outHeight and returns no
        // pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(params.path, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Example: a 1000x800 file with size 200 goes 1 to 2 (500x400) and then 2 to 4 (250x200);
        // 8 would give 125 wide, so it stops at 4.
        while (bounds.outWidth / (options.inSampleSize * 2) >= params.size
                && bounds.outHeight / (options.inSampleSize * 2) >= params.size) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(params.path, options);
        // A file that fails to decode gives a null bitmap here, and so a Result without one;
        // otherwise the 250x200 of the example becomes 200x200.
        return new Result(bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, params.size, params.size, true));
    }

    public static class Params {
        private final int size;
        private final String path;

        public Params(int size, String path) {
            this.size = size;
            this.path = path;
        }
    }

    public static class Result {
        private final Bitmap bitmap;

        Result(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }
}
