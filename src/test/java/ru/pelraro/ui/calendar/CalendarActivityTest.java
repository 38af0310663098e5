/*
 * Tests CalendarActivity, a WebView screen that a web app calls through the JavaScript interface
 * named "AndroidCalendar". The activity in turn drives the web app by evaluating JavaScript. start
 * builds the activity with extra_url set to the server's calendar path, and EXTRA_OPEN_TODO
 * selects tasks mode. page returns the Bridge that lets tests play the web app's calls, and web
 * exposes the ShadowWebView to read what was loaded or evaluated. The cases cover the start mode,
 * router states and date changes, date picking, back handling and load errors.
 */
package ru.pelraro.ui.calendar;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.Calendar;

import park.hotm.email.app.R;
import ru.pelraro.stubs.MailServerStub;
import ru.pelraro.ui.datepicker.DatePickerFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalendarActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private MailServerStub server;
    private String url;

    @Before
    public void startServer() throws Exception {
        server = MailServerStub.start(0);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("mail_api_host", server.getHost()).commit();
        // This exact string must be loaded, and only errors for this URL count as page load
        // failures.
        url = "http://" + server.getHost() + "/calendar/";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private CalendarActivity start(boolean todo) {
        return Robolectric.buildActivity(CalendarActivity.class, new Intent(context, CalendarActivity.class)
                .putExtra("extra_url", url).putExtra("EXTRA_OPEN_TODO", todo)).setup().get();
    }

    private static ShadowWebView web(CalendarActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.web_view));
    }

    /** The web app's calls into the screen, made as the page makes them. */
    private static CalendarWebViewInteractorImpl.Bridge page(CalendarActivity activity) {
        return (CalendarWebViewInteractorImpl.Bridge) web(activity).getJavascriptInterface("AndroidCalendar");
    }

    private static boolean shown(CalendarActivity activity, int id) {
        // Bridge calls may post their UI changes, so the main looper is idled before every
        // visibility check.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void opensOnItsUrlInCalendarOrTasksModeAndNeedsTheUrl() {
        CalendarActivity calendar = start(false);
        assertEquals(url, web(calendar).getLastLoadedUrl());
        assertEquals("Calendar", calendar.getSupportActionBar().getTitle());
        assertTrue(shown(calendar, R.id.calendar_add_button));
        // Calendar mode shows the add button and hides the menu; tasks mode does the reverse.
        assertFalse(shown(calendar, R.id.calendar_menu));

        CalendarActivity tasks = start(true);
        assertEquals("To-do", tasks.getSupportActionBar().getTitle());
        assertTrue(shown(tasks, R.id.calendar_menu));
        assertFalse(shown(tasks, R.id.calendar_add_button));

        try {
            // Without extra_url, setup must throw IllegalArgumentException; the empty catch is the
            // passing path.
            Robolectric.buildActivity(CalendarActivity.class).setup();
            fail("started without a URL");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void routerStatesAndDatesChangeTheBarsAndAPickedDayOpensInTheWebApp() {
        CalendarActivity calendar = start(false);
        // Router state names switch the bars and the title in the same way the start extra does,
        // and "loading" shows the bottom-bar progress in place of the menu.
        page(calendar).onRouterStateChanged("tasks");
        assertTrue(shown(calendar, R.id.calendar_menu));
        assertFalse(shown(calendar, R.id.calendar_add_button));
        assertEquals("To-do", calendar.getSupportActionBar().getTitle());
        page(calendar).onRouterStateChanged("loading");
        assertTrue(shown(calendar, R.id.calendar_bottom_bar_progress));
        assertFalse(shown(calendar, R.id.calendar_menu));
        page(calendar).onRouterStateChanged("calendar");
        assertTrue(shown(calendar, R.id.calendar_add_button));

        // set changes only the year, month and day and keeps the current time of day. The same
        // instance also supplies the later expected value, so the millis agree.
        Calendar day = Calendar.getInstance();
        day.set(2030, Calendar.MARCH, 17);
        page(calendar).onDateChanged(day.getTimeInMillis());
        shadowOf(Looper.getMainLooper()).idle();
        // The day button shows the day of month of the reported date, and the subtitle contains
        // its year.
        assertEquals("17", ((TextView) calendar.findViewById(R.id.calendar_day_button)).getText().toString());
        assertTrue(calendar.getSupportActionBar().getSubtitle().toString().contains("2030"));

        // Clicking the toolbar opens a DatePickerFragment preset to the day the web app last
        // reported.
        calendar.findViewById(R.id.toolbar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ((DatePickerFragment) calendar.getSupportFragmentManager()
                .findFragmentByTag(DatePickerFragment.TAG)).getDialog();
        assertEquals(17, picker.getDatePicker().getDayOfMonth());
        picker.updateDate(2030, Calendar.MARCH, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Re-setting the same instance gives the millis, time of day included, that the activity
        // must pass to window.calendarApp.openDay.
        day.set(2030, Calendar.MARCH, 20);
        assertEquals("window.calendarApp.openDay(" + day.getTimeInMillis() + ")", web(calendar).getLastEvaluatedJavascript());
    }

    @Test
    public void backGoesBackInTheWebAppFirst() {
        CalendarActivity calendar = start(false);
        // Back first asks the web app to go back and does not finish straight away.
        calendar.onBackPressed();
        assertEquals("window.calendarApp.goBack()", web(calendar).getLastEvaluatedJavascript());
        // A false result keeps the screen open, and a later true result finishes it.
        page(calendar).onBackResult(false);
        shadowOf(Looper.getMainLooper()).idle();
        calendar.onBackPressed();
        assertFalse(calendar.isFinishing());
        page(calendar).onBackResult(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calendar.isFinishing());

        // Two presses with no onBackResult between them finish the activity.
        CalendarActivity again = start(false);
        again.onBackPressed();
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    @Test
    public void aLoadErrorShowsTheErrorViewAndRetryReloads() {
        CalendarActivity calendar = start(false);
        WebView webView = calendar.findViewById(R.id.web_view);
        // An error for another URL, such as a page resource, leaves the error view hidden; only a
        // failure of url itself shows it.
        web(calendar).getWebViewClient().onReceivedError(webView, -2, "unreachable", "http://cdn.example.org/img.png");
        assertFalse(shown(calendar, R.id.calendar_error_view));

        web(calendar).getWebViewClient().onReceivedError(webView, -2, "unreachable", url);
        assertTrue(shown(calendar, R.id.calendar_error_view));
        assertEquals("The calendar could not be loaded",
                ((TextView) calendar.findViewById(R.id.calendar_error_description)).getText().toString());
        // While the error view shows, the WebView is GONE.
        assertEquals(View.GONE, webView.getVisibility());

        // Loading a different page first makes the retry check prove that url was loaded again.
        webView.loadUrl("about:blank");
        calendar.findViewById(R.id.calendar_error_retry).performClick();
        assertEquals(url, web(calendar).getLastLoadedUrl());
        // A finished load of url hides the error view and shows the WebView again.
        web(calendar).getWebViewClient().onPageFinished(webView, url);
        assertFalse(shown(calendar, R.id.calendar_error_view));
        assertEquals(View.VISIBLE, webView.getVisibility());
    }
}
