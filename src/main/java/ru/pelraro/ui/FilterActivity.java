package ru.pelraro.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import park.hotm.email.app.R;

import ru.pelraro.data.entities.Filter;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.ExecutionListener;

/**
 * Edits a mail filter of the account of extra account_name: the sender it looks for, the folder
 * it moves mails to, and whether it is on. Without extra filter_id it makes a new filter. Save
 * stores it on the mail service, reloads the account's filters and closes the screen; a refusal
 * shows a message and keeps the screen.
 */
public class FilterActivity extends BaseMailActivity {

    private Filter filter;
    private String account;
    private EditText condition;
    private EditText folder;
    private CheckBox enabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_activity);
        account = getIntent().getStringExtra("account_name");
        filter = find(getIntent().getLongExtra("filter_id", 0));
        condition = (EditText) findViewById(R.id.filter_condition);
        folder = (EditText) findViewById(R.id.filter_folder);
        enabled = (CheckBox) findViewById(R.id.filter_enabled);
        if (savedInstanceState == null) {
            condition.setText(filter.getCondition());
            folder.setText(filter.getFolder());
            enabled.setChecked(filter.isEnabled());
        }
        findViewById(R.id.filter_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private Filter find(long id) {
        for (Filter stored : CommonDataManager.from(this).getFilters(account)) {
            if (stored.getId() == id) {
                return stored;
            }
        }
        return new Filter();
    }

    private void save() {
        filter.setCondition(condition.getText().toString());
        filter.setFolder(folder.getText().toString());
        filter.setEnabled(enabled.isChecked());
        final CommonDataManager dataManager = CommonDataManager.from(this);
        dataManager.saveFilter(account, filter, new ExecutionListener() {
            @Override
            public void onCommandComplete(Command command) {
                if (command.getResult() instanceof CommandStatus.OK) {
                    dataManager.refreshFilters(null, account, null);
                    finish();
                } else {
                    Toast.makeText(FilterActivity.this, R.string.filter_save_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
