/*
 * Fills a new mail from the launching intent. getNewMailParameters parses the intent with the
 * helper from createSharingHelper. If parsing recorded an exception it shows an error snackbar,
 * but it still returns the parameters. createNewMailFragment builds a ShareMailFragment and logs a
 * view event. Subclasses replace both factories, as MailToMySelfActivity does.
 */
package ru.pelraro.ui.writemail;

import android.os.Bundle;

import com.google.firebase.perf.metrics.AppStartTrace;

import java.util.LinkedHashMap;

import park.hotm.email.app.R;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.NullAnalyticsContext;
import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;
import ru.pelraro.fragments.mailbox.newmail.ShareMailFragment;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.share.SharingHelper;
import ru.pelraro.share.helpers.SharingHelperFactory;
import ru.pelraro.util.SnackbarBuilder;

public class SharingActivity extends FilledMailActivity {
    @Override
    protected NewMailParameters getNewMailParameters() {
        final NewMailParameters parameters = createSharingHelper().parseIntent(getIntent());
        // A parse failure does not stop anything; the parameters are still returned, so the
        // compose screen opens with whatever was parsed.
        if (parameters.getParsingException() != null) {
            SnackbarBuilder.from(getContext())
                    .error()
                    .message(R.string.error_adding_attach)
                    .show();
        }
        return parameters;
    }

    /**
     * The default helper; MailToMySelfActivity overrides this method.
     */
    protected SharingHelper createSharingHelper() {
        return SharingHelperFactory.createDefault(getApplicationContext());
    }

    @Analytics
    @Override
    protected NewMailFragment createNewMailFragment(final NewMailParameters parameters) {
        NewMailFragment newMailFragment;
        newMailFragment = ShareMailFragment.newInstance(parameters);
        // The event is sent with an empty parameter map.
        LinkedHashMap<String, String> analyticsInfo = new LinkedHashMap<>();
        // The event is logged only when this activity is not a NullAnalyticsContext.
        if (!((Object) this instanceof NullAnalyticsContext)) {
            AnalyticsTracker.from(this).logEvent("EditMessage_ShareExtension_View", analyticsInfo);
        }
        return newMailFragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Records the start time of each lifecycle hook under this class name before calling
        // super.
        AppStartTrace.setLauncherActivityOnCreateTime("ru.pelraro.ui.writemail.SharingActivity");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ru.pelraro.ui.writemail.SharingActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ru.pelraro.ui.writemail.SharingActivity");
        super.onStart();
    }
}
