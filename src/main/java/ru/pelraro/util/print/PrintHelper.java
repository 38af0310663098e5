package ru.pelraro.util.print;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;

/**
 * Hands a mail's rendered page to the device's print service as a document named after the
 * mail (the print service offers saving it as a PDF). Android's print host is not part of the
 * program.
 */
public class PrintHelper {

    private final Activity activity;
    private final PrintDocumentAdapter adapter;

    public PrintHelper(Activity activity, PrintDocumentAdapter adapter) {
        this.activity = activity;
        this.adapter = adapter;
    }

    /**
     * Starts the print job (on the main thread) and gives the document's name.
     */
    public String print(String subject) {
        final String name = subject.replaceAll("[\\\\/:*?\"<>|]", "_") + ".pdf";
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                if (printManager != null && adapter != null) {
                    printManager.print(name, adapter, null);
                }
            }
        });
        return name;
    }
}
