/*
 * A tap on OK compares the typed text with the stored PIN through
 * ProtectionSettingsActivity.isPinValid. A match sets RESULT_OK and closes the screen. A miss
 * leaves the screen open for another try, and no result is set on this path.
 */
package ru.pelraro.fragments.settings.pin;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import park.hotm.email.app.R;

/**
 * Asks for the PIN; the screen closes with RESULT_OK once it is right, and with RESULT_CANCELED on
 * Back.
 */
public class PinCheckActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pin_check);
        final EditText pin = (EditText) findViewById(R.id.pin);
        findViewById(R.id.pin_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no PIN was ever stored, the stored value is null, so every entry fails.
                if (ProtectionSettingsActivity.isPinValid(PinCheckActivity.this, pin.getText().toString())) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // Clears the field so the next attempt starts empty instead of adding to the
                    // wrong digits.
                    pin.setText("");
                    Toast.makeText(PinCheckActivity.this, R.string.settings_pin_wrong, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
