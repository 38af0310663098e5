package ru.pelraro.util.print;

import android.app.Activity;
import android.content.Context;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.pelraro.data.entities.MailMessageContent;

/**
 * Prints a mail: its body is rendered off screen, then handed to the device's print service as
 * a job named after the mail's subject. Android's print host is not part of the program.
 */
public class MailExporter {

    private final Context context;
    private final MailMessageContent content;

    public MailExporter(Context context, MailMessageContent content) {
        this.context = context;
        this.content = content;
    }

    public WebView export(final Activity activity) {
        final String name = content.getSubject() == null || content.getSubject().isEmpty() ? content.getId() : content.getSubject();
        WebView webView = new WebView(activity);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                if (printManager != null) {
                    printManager.print(name, view.createPrintDocumentAdapter(name), null);
                }
            }
        });
        webView.loadDataWithBaseURL(null, content.getFormattedBodyHtml(), "text/html", "utf-8", null);
        return webView;
    }
}
