package ru.pelraro.util.print;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.pelraro.data.entities.MailMessageContent;

/**
 * Renders a mail's body in a web view off screen; the client hears when the page is ready (and
 * then starts the printing).
 */
public class MailPrinter {

    private final Context context;
    private final MailMessageContent content;

    public MailPrinter(Context context, MailMessageContent content) {
        this.context = context;
        this.content = content;
    }

    public WebView print(WebViewClient client) {
        WebView webView = new WebView(context);
        webView.setWebViewClient(client);
        webView.loadDataWithBaseURL(null, content.getFormattedBodyHtml(), "text/html", "utf-8", null);
        return webView;
    }
}
