package ru.pelraro.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.j256.ormlite.stmt.SelectArg;

import ru.pelraro.data.entities.MailMessage;
import ru.pelraro.data.entities.MailboxSearch;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.OrmContentProvider;

/**
 * The mails of the current account found by a search ("extra_search_query"): for a FROM search,
 * the stored mails whose sender holds the query; each shows its subject.
 */
public class SearchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MailboxSearch search = getIntent().getParcelableExtra("extra_search_query");
        List<String> subjects = new ArrayList<>();
        if (search != null) {
            try {
                for (MailMessage mail : MailContentProvider.getMailsDao(this).queryBuilder().where()
                        .eq(OrmContentProvider.COL_ACCOUNT, CommonDataManager.from(this).getActiveLogin()).and()
                        .like("from_addr", new SelectArg("%" + search.getQuery() + "%")).query()) {
                    subjects.add(mail.getSubject());
                }
            } catch (SQLException e) {
                subjects.clear();
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, subjects));
        setContentView(list);
    }
}
