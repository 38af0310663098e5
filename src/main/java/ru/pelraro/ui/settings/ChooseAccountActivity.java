/*
 * Lists the login of every account of type "park.hotm.email.app" under a header that cannot be
 * selected and shows the "header_text" extra. Tapping a login finishes the screen with RESULT_OK
 * and that login in the extra ACCOUNT_LOGIN. Leaving without a tap sets no result here, so the
 * caller gets Android's default RESULT_CANCELED.
 */
package ru.pelraro.ui.settings;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ru.pelraro.auth.Authenticator;

/**
 * Lists the program's accounts under the header "header_text"; the one tapped is the result
 * (ACCOUNT_LOGIN). The extra named by R.string.extra_action says what the choice is for.
 */
public class ChooseAccountActivity extends Activity {

    public static final String ACCOUNT_LOGIN = "account_login";

    public enum Action {
        QR
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account[] accounts = Authenticator.getAccountManager(this).getAccountsByType("park.hotm.email.app");
        final String[] logins = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            // The account name is used as the login.
            logins[i] = accounts[i].name;
        }
        ListView list = new ListView(this);
        TextView header = new TextView(this);
        header.setText(getIntent().getStringExtra("header_text"));
        // The header takes list position 0, so every login sits one position further down.
        list.addHeaderView(header, null, false);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, logins));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // getItemAtPosition takes the header into account, so position 1 gives logins[0];
            // indexing logins directly by position would pick the wrong account.
            setResult(RESULT_OK, new Intent().putExtra(ACCOUNT_LOGIN, (String) parent.getItemAtPosition(position)));
            finish();
        });
        setContentView(list);
    }
}
