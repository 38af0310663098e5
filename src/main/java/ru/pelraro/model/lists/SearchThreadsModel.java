package ru.pelraro.model.lists;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.data.dao.ObservableContent;
import ru.pelraro.data.entities.MailMessage;
import ru.pelraro.data.entities.MailboxSearch;
import ru.pelraro.logic.content.ContentAccessor;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.MailListItem;
import ru.pelraro.model.observers.ListObserver;

/**
 * Search results in thread mode: of the mails found, newest first, only the newest of each thread
 * is listed.
 */
public class SearchThreadsModel extends ListModel<MailboxSearch, List<MailListItem<?>>> {

    /**
     * @param dataManager the data manager the search runs in
     */
    public SearchThreadsModel(ContentAccessor accessor, ObservableContent content, DataManager dataManager, int pageSize,
            MailboxSearch search, boolean isAdvertisement, ListObserver<MailboxSearch, List<MailListItem<?>>> observer) {
        super(accessor, content, pageSize, search, isAdvertisement, observer);
    }

    @Override
    List<MailListItem<?>> read() throws SQLException {
        List<MailListItem<?>> threads = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (MailListItem<?> item : super.read()) {
            if (!(item instanceof MailMessage) || seen.add(((MailMessage) item).getThreadId())) {
                threads.add(item);
            }
        }
        return threads;
    }
}
