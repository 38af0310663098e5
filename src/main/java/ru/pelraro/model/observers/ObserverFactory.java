package ru.pelraro.model.observers;

import android.app.Application;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.data.entities.MailMessage;
import ru.pelraro.data.entities.MailboxSearch;
import ru.pelraro.logic.content.ContentAccessor;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.MailListItem;
import ru.pelraro.logic.content.impl.ObserverFactoryHelper;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.OrmContentProvider;

/**
 * The list observers of the data manager's list models: a folder's mails (the default and the
 * alternative loading read the same stored mails; they differ in how the mails reach the store),
 * a thread's messages and search results. Each reads the mails of the data manager's active
 * account, newest first, and reloads on changes of stored mails.
 */
public class ObserverFactory {

    static final String MAILS_TYPE = "vnd.android.cursor.dir/vnd." + MailContentProvider.AUTHORITY + "." + MailMessage.TABLE_NAME;

    private final Application application;
    private final ObserverFactoryHelper helper;

    private final ListObserver<Long, List<MailListItem<?>>> defaultObserver = new FolderObserver();
    private final ListObserver<Long, List<MailListItem<?>>> alternativeObserver = new FolderObserver();
    private final ListObserver<String, List<MailMessage>> threadObserver = new ThreadObserver();
    private final ListObserver<MailboxSearch, List<MailListItem<?>>> searchObserver = new SearchObserver();

    /**
     * @param dataManager the data manager the factory serves; its observers reach it through the helper
     */
    public ObserverFactory(Application application, DataManager dataManager, ObserverFactoryHelper helper) {
        this.application = application;
        this.helper = helper;
    }

    public ListObserver<String, List<MailMessage>> getThreadObserver() {
        return threadObserver;
    }

    public ListObserver<Long, List<MailListItem<?>>> getDefaultObserver() {
        return defaultObserver;
    }

    public ListObserver<Long, List<MailListItem<?>>> getAlternativeObserver() {
        return alternativeObserver;
    }

    public ListObserver<MailboxSearch, List<MailListItem<?>>> getSearchObserver() {
        return searchObserver;
    }

    /**
     * The newest count mails of the active account, narrowed by the clause given.
     */
    private List<MailMessage> accountMails(int count, Clause clause) throws SQLException {
        Dao<MailMessage, Object> dao = MailContentProvider.getDao(application, MailMessage.class);
        QueryBuilder<MailMessage, Object> query = dao.queryBuilder().orderBy("_id", false).limit((long) count);
        clause.narrow(query.where().eq(OrmContentProvider.COL_ACCOUNT, new SelectArg(helper.getDataManager().getActiveLogin())).and());
        return query.query();
    }

    private interface Clause {
        void narrow(Where<MailMessage, Object> where) throws SQLException;
    }

    private static List<MailListItem<?>> items(List<MailMessage> mails) {
        return new ArrayList<MailListItem<?>>(mails);
    }

    private class FolderObserver extends ListObserver<Long, List<MailListItem<?>>> {

        FolderObserver() {
            super(MAILS_TYPE);
        }

        @Override
        public List<MailListItem<?>> load(ContentAccessor accessor, Long folderId, int count) throws SQLException {
            return items(accountMails(count, where -> where.eq(MailMessage.COL_NAME_FOLDER, new SelectArg(folderId))));
        }
    }

    private class ThreadObserver extends ListObserver<String, List<MailMessage>> {

        ThreadObserver() {
            super(MAILS_TYPE);
        }

        @Override
        public List<MailMessage> load(ContentAccessor accessor, String threadId, int count) throws SQLException {
            return accountMails(count, where -> where.eq(MailMessage.COL_NAME_THREAD, new SelectArg(threadId)));
        }
    }

    private class SearchObserver extends ListObserver<MailboxSearch, List<MailListItem<?>>> {

        SearchObserver() {
            super(MAILS_TYPE);
        }

        @Override
        public List<MailListItem<?>> load(ContentAccessor accessor, MailboxSearch search, int count) throws SQLException {
            return items(accountMails(count,
                    where -> where.like(MailMessage.COL_NAME_SUBJECT, new SelectArg("%" + search.getQuery() + "%"))));
        }
    }
}
