/*
 * Runs MailboxSettingsActivity's filters and folders screens against a MailServerStub. setUp
 * stores the server host, waits for CommonDataManager to initialize, registers the account with
 * the user data type DEFAULT and signs its profile in, in that order, before open builds the
 * activity for a screen name. Tests make changes through the UI, including the confirmation
 * dialogs, and then poll with waitFor. They check both the server's records and the list adapter,
 * since both update asynchronously.
 */
package ru.pelraro.ui.fragments.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import park.hotm.email.app.R;

import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.stubs.MailServerStub;
import ru.pelraro.ui.FilterActivity;
import ru.pelraro.ui.fragments.settings.mailbox.MailboxSettingsActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The filters and folders settings of a signed-in account against the mail server's replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class MailboxSettingsTest {

    private static final String LOGIN = "alice@example.org";

    private Application app;
    private MailServerStub server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = MailServerStub.start(0).addAccount(LOGIN, "secret");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("mail_api_host", server.getHost()).commit();
        CommonDataManager dataManager = CommonDataManager.from(app);
        // Idling the main looper after initialization runs any posted work before the account is
        // added.
        dataManager.awaitInitialization();
        shadowOf(Looper.getMainLooper()).idle();
        Bundle userData = new Bundle();
        userData.putString("type", "DEFAULT");
        AccountManager.get(app).addAccountExplicitly(new Account(LOGIN, "park.hotm.email.app"), "secret", userData);
        // signIn receives the profile of the account registered just above.
        dataManager.signIn(dataManager.getProfile(LOGIN));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Tries up to 1000 rounds, sleeping 20 ms and idling the looper each time, which is about 20
     * seconds. The final assertTrue checks again, so a timeout fails loudly.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private MailboxSettingsActivity open(String screen) {
        // The screen name picks the list, either "filters" or "folders".
        return Robolectric.buildActivity(MailboxSettingsActivity.class,
                MailboxSettingsActivity.createIntent(app, screen, null)).setup().get();
    }

    private static ListView list(MailboxSettingsActivity activity) {
        return (ListView) activity.findViewById(R.id.listView);
    }

    @Test
    public void filtersAreListedFromTheServerAndTurnedOffEditedAndDeletedThere() throws Exception {
        // addFilter returns the key under which getFilters stores the filter; spam keeps it for
        // the later checks.
        long spam = server.addFilter(LOGIN, "shop@example.com", "Offers", true);
        server.addFilter(LOGIN, "boss@example.com", "Work", true);
        MailboxSettingsActivity activity = open("filters");
        ListView list = list(activity);
        waitFor(() -> list.getAdapter().getCount() == 2);

        // A null convertView builds a fresh row, and row 0 is the Offers filter, as the edit
        // screen confirms.
        View row = list.getAdapter().getView(0, null, list);
        row.performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilterActivity.class.getName(), edit.getComponent().getClassName());
        // The started intent is run as FilterActivity itself, so the edit can be saved to the
        // server.
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, edit).setup().get();
        assertEquals("Offers", ((EditText) filter.findViewById(R.id.filter_folder)).getText().toString());
        ((CheckBox) filter.findViewById(R.id.filter_enabled)).setChecked(false);
        ((EditText) filter.findViewById(R.id.filter_folder)).setText("Spam");
        filter.findViewById(R.id.filter_save).performClick();
        waitFor(filter::isFinishing);
        // The server keeps each filter as its sender, its folder and its enabled flag as a string.
        assertArrayEquals(new String[] {"shop@example.com", "Spam", "false"}, server.getFilters(LOGIN).get(spam));

        row.findViewById(R.id.filter_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Delete waits for the positive button of the DeleteFilterDialog fragment before anything
        // reaches the server.
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("DeleteFilterDialog");
        ((AlertDialog) ((DialogFragment) dialog).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server record goes first, and then the list must drop the row.
        waitFor(() -> !server.getFilters(LOGIN).containsKey(spam));
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, server.getFilters(LOGIN).size());
    }

    @Test
    public void aFailedFilterLoadEndsTheProgressAndShowsTheEmptyList() throws Exception {
        // Filter requests to the server fail from here on.
        server.failFilterLoads(true);
        MailboxSettingsActivity activity = open("filters");
        // A LoadingDialog is showing while the load runs, and the test waits for it to close.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ru.pelraro.uikit.dialog.LoadingDialog);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        ListView list = list(activity);
        assertEquals(0, list.getAdapter().getCount());
        // On failure the list stays empty and the list shows its empty view.
        assertEquals(activity.findViewById(R.id.empty), list.getEmptyView());
        // A failed load does not close the screen.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void foldersAreListedAndRenamedAndDeletedAfterTheConfirmationOnTheServer() throws Exception {
        server.addFolder(LOGIN, 5L, "Trips").addFolder(LOGIN, 6L, "Old");
        MailboxSettingsActivity activity = open("folders");
        ListView list = list(activity);
        // Three rows: the two added folders plus one listed first, whose delete button is hidden.
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.folder_delete).getVisibility());

        // Row 1 is folder 5, "Trips", as the rename check by id shows.
        list.getAdapter().getView(1, null, list).findViewById(R.id.folder_rename).performClick();
        AlertDialog rename = dialog(activity);
        ((EditText) rename.findViewById(R.id.folder_name_field)).setText("Travel");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Travel".equals(server.getFolderName(LOGIN, 5L)));
        waitFor(() -> "Travel".equals(((MailBoxFolder) list.getAdapter().getItem(1)).getName()));

        list.getAdapter().getView(2, null, list).findViewById(R.id.folder_delete).performClick();
        // Nothing is deleted before the confirmation; the server still holds all three folders.
        assertEquals(3, server.getFolderIds(LOGIN).size());
        // The delete confirmation is found under the same FolderNameDialog tag as the rename
        // dialog.
        dialog(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !server.getFolderIds(LOGIN).contains(6L));
        waitFor(() -> list.getAdapter().getCount() == 2);
    }

    /**
     * Idles the looper so the dialog fragment's transaction has run, then returns the AlertDialog
     * of the fragment tagged FolderNameDialog.
     */
    private static AlertDialog dialog(MailboxSettingsActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("FolderNameDialog");
        return (AlertDialog) ((DialogFragment) dialog).getDialog();
    }
}
