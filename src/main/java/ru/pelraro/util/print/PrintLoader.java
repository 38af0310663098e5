/*
 * A loader whose background work asks PrintHelper to start the print job and returns the document
 * name; the name is cached so that a restarted loader delivers it again.
 */
package ru.pelraro.util.print;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Starts printing a mail as a PDF document named after its subject; its result is the
 * document's name.
 */
public class PrintLoader extends AsyncTaskLoader<String> {

    private final PrintHelper printHelper;
    private final String subject;
    private String documentName;

    public PrintLoader(Context context, PrintHelper printHelper, String subject) {
        super(context);
        this.printHelper = printHelper;
        this.subject = subject;
    }

    @Override
    protected void onStartLoading() {
        // A cached name means printing has already begun, so it is delivered again; forceLoad
        // would call print a second time and post a second job.
        if (documentName != null) {
            deliverResult(documentName);
        } else {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(String data) {
        documentName = data;
        super.deliverResult(data);
    }

    @Override
    public String loadInBackground() {
        return printHelper.print(subject);
    }
}
