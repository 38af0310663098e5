/*
 * Lists the contact source's addresses in a plain list view built in code, with no layout file. It
 * returns the tapped one with RESULT_OK. Leaving without a tap sets no result, so the caller gets
 * the default cancelled result.
 */
package ru.pelraro.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import ru.pelraro.fragments.ContactsSourceFactory;

/**
 * Picks an address from the device's contacts; the chosen one comes back as contact_email (and
 * contact_display_name).
 */
public class AddressBookActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                ContactsSourceFactory.create(this).getAddresses());
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Both extras carry the same string, the tapped address, since the list holds only
                // addresses. The display name is therefore the address too.
                setResult(RESULT_OK, new Intent().putExtra("contact_email", adapter.getItem(position))
                        .putExtra("contact_display_name", adapter.getItem(position)));
                finish();
            }
        });
        setContentView(list);
    }
}
