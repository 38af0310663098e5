package ru.pelraro.imageloader.cmd;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.ExecutorSelector;
import ru.pelraro.util.log.Log;

/**
 * Writes a bitmap as PNG to the uri through the content resolver; the status says whether it could.
 */
public class SaveImageCommand extends Command<SaveImageCommand.Params, CommandStatus<?>> {

	private static final Log log = Log.getLog(SaveImageCommand.class);

	private final ContentResolver contentResolver;

	public SaveImageCommand(ContentResolver contentResolver, Params params) {
		super(params);
		this.contentResolver = contentResolver;
	}

	@Override
	protected CommandStatus<?> onExecute(ExecutorSelector selector) {
		try (OutputStream out = contentResolver.openOutputStream(getParams().uri)) {
			if (out != null && getParams().bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
				return new CommandStatus.OK<>(getParams().uri);
			}
		} catch (IOException | SecurityException e) {
			log.e("Unable to save image to " + getParams().uri, e);
		}
		return new CommandStatus.ERROR<>();
	}

	public static class Params {

		private final Bitmap bitmap;
		private final Uri uri;

		/** The folder id names where the image was shown; the file goes to the uri alone. */
		public Params(Bitmap bitmap, Uri uri, String folderId) {
			this.bitmap = bitmap;
			this.uri = uri;
		}
	}
}
