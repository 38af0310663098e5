/*
 * Lists the original size and three scale levels for the image attachments in the AttachScalesData
 * argument, each labelled with its estimated total size. The choices list keeps the scale of each
 * shown row in order, so a tapped row index maps back to its scale even when rows were left out. A
 * tap runs scale, which keeps or shrinks each attachment, and deliver sends the resulting list to
 * the target fragment's onActivityResult.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.format.Formatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import park.hotm.email.app.R;

import ru.pelraro.mailbox.cmd.CalcImageAttachSizes;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailAttacheEntryLocalFile;
import ru.pelraro.ui.RequestCode;

/**
 * Offers the attached images at their size or scaled down (small, medium, large), each with the
 * mail's resulting size. Sizes over the limit are not offered without cloud upload. The chosen
 * files go back to the target fragment as extra_scaled_attachments: images larger than the
 * scale are written smaller (JPEG) into the cache, the rest are kept.
 */
public class CompressDialog extends DialogFragment {
    /**
     * Set in onCreateDialog. scale reads it, so it works only after the dialog was built.
     */
    private CalcImageAttachSizes.AttachScalesData data;
    private final ArrayList<CalcImageAttachSizes.Scale> choices = new ArrayList<>();

    static CompressDialog newInstance(int title, CalcImageAttachSizes.AttachScalesData data, boolean cloud) {
        CompressDialog dialog = new CompressDialog();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putSerializable("data", data);
        args.putBoolean("cloud", cloud);
        dialog.setArguments(args);
        return dialog;
    }

    public void setTargetFragment(Fragment fragment, RequestCode requestCode) {
        setTargetFragment(fragment, requestCode.id());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        data = (CalcImageAttachSizes.AttachScalesData) getArguments().getSerializable("data");
        boolean cloud = getArguments().getBoolean("cloud");
        ArrayList<String> labels = new ArrayList<>();
        // Cleared so that a dialog rebuilt after recreation does not append a second set of rows.
        choices.clear();
        // scales[i] and names[i] belong together. A null scale stands for the original size.
        CalcImageAttachSizes.Scale[] scales = {null, CalcImageAttachSizes.Scale.LARGE,
                CalcImageAttachSizes.Scale.MEDIUM, CalcImageAttachSizes.Scale.SMALL};
        int[] names = {R.string.scale_original, R.string.scale_large, R.string.scale_medium, R.string.scale_small};
        for (int i = 0; i < scales.length; i++) {
            long size = data.getEstimatedSize(scales[i]);
            // With cloud set, every row is offered. Otherwise a row whose estimate exceeds
            // ScaleDialogFactory.SIZE_LIMIT is dropped, so the list can even end up empty.
            if (cloud || size <= ScaleDialogFactory.SIZE_LIMIT) {
                choices.add(scales[i]);
                labels.add(getString(names[i]) + " (" + Formatter.formatShortFileSize(getActivity(), size) + ")");
            }
        }
        return new AlertDialog.Builder(getActivity()).setTitle(getArguments().getInt("title"))
                .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deliver(scale(choices.get(which)));
                    }
                }).create();
    }

    /** Called with the chosen scale (null keeps the images as they are). */
    public ArrayList<MailAttacheEntry> scale(CalcImageAttachSizes.Scale scale) {
        ArrayList<MailAttacheEntry> result = new ArrayList<>();
        for (MailAttacheEntry entry : data.getAttachments()) {
            int side = data.getLongerSide(entry);
            // Only an image whose longer side exceeds the scale's maximum is shrunk. With a null
            // scale, or a smaller image, the entry is added unchanged.
            if (scale != null && side > scale.getMaxSide()) {
                try {
                    // On an IOException, such as a file that does not decode, the continue is
                    // skipped and the original entry is added below.
                    result.add(scaleImage(entry, scale.getMaxSide(), side));
                    continue;
                } catch (IOException e) {
                    // the image stays as it is
                }
            }
            result.add(entry);
        }
        return result;
    }

    private MailAttacheEntry scaleImage(MailAttacheEntry entry, int maxSide, int side) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(entry.getFile().getAbsolutePath());
        if (bitmap == null) {
            throw new IOException("Not an image: " + entry.getFullName());
        }
        // One ratio shrinks both sides equally. For a longer side of 4000 and a maximum of 1000
        // the ratio is 0.25, so a 4000x3000 bitmap becomes 1000x750. Math.max keeps each side at
        // least 1 pixel.
        float ratio = (float) maxSide / side;
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)),
                Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
        // A new folder named with System.nanoTime for each image keeps scaled files with the same
        // name from overwriting each other.
        File folder = new File(getActivity().getCacheDir(), "scaled_" + System.nanoTime());
        folder.mkdirs();
        String name = entry.getFullName();
        int dot = name.lastIndexOf('.');
        // The extension is replaced because the bitmap is written as JPEG at quality 85. For
        // example, photo.png becomes photo.jpg, and a name without a dot simply gains .jpg.
        File file = new File(folder, (dot < 0 ? name : name.substring(0, dot)) + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            scaled.compress(Bitmap.CompressFormat.JPEG, 85, out);
        }
        return new MailAttacheEntryLocalFile(file.getAbsolutePath());
    }

    private void deliver(ArrayList<MailAttacheEntry> attachments) {
        Fragment target = getTargetFragment();
        if (target != null) {
            // The list goes in as a Serializable extra. Without a target fragment nothing is
            // delivered.
            target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
                    new Intent().putExtra("extra_scaled_attachments", attachments));
        }
    }
}
