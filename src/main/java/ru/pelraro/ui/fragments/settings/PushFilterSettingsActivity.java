/*
 * Builds a screen in code from the FilterAccessor passed as the serializable extra "filters". Each
 * group gets a checkbox titled with its filter type's key and ticked according to its stored
 * state. A toggle writes a new entity with the same id and type and the new state through the DAO
 * from MailContentProvider. The checkbox changes only if that write succeeds.
 */
package ru.pelraro.ui.fragments.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import java.sql.SQLException;

import ru.pelraro.logic.pushfilters.FilterAccessor;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.pushfilters.PushGroupFilterEntity;

/**
 * The push filter groups handed in as extra "filters": one checkbox for each kind (social
 * networks, coupon services, folders); a change is stored in the mail store.
 */
public class PushFilterSettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FilterAccessor accessor = (FilterAccessor) getIntent().getSerializableExtra("filters");
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        setPreferenceScreen(root);
        for (final PushGroupFilterEntity group : accessor.getGroups()) {
            CheckBoxPreference row = new CheckBoxPreference(this);
            // Not persistent: the state lives in the mail store, not in the shared preferences.
            row.setPersistent(false);
            row.setTitle(group.getFilterType().getKey());
            row.setChecked(group.getState());
            // The listener's return value decides whether the checkbox accepts the change, so a
            // failed store leaves the box as it was.
            row.setOnPreferenceChangeListener((preference, newValue) -> store(group, (Boolean) newValue));
            root.addPreference(row);
        }
    }

    private boolean store(PushGroupFilterEntity group, boolean state) {
        try {
            // Updates by id: the new entity carries the group's id and type, so only the state of
            // that row changes.
            MailContentProvider.<PushGroupFilterEntity, Long>getDao(this, PushGroupFilterEntity.class)
                    .update(new PushGroupFilterEntity(group.getId(), group.getFilterType(), state));
            return true;
        } catch (SQLException e) {
            // The SQLException is swallowed; returning false keeps the checkbox showing the old
            // state.
            return false;
        }
    }
}
