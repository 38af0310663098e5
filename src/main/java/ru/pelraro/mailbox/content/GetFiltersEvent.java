package ru.pelraro.mailbox.content;

import android.support.annotation.NonNull;

import java.util.List;

import ru.pelraro.data.entities.Filter;
import ru.pelraro.logic.content.AccessProcessor;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.mailbox.cmd.Command;

/**
 * Loads the account's filters from the mail service, then hands the stored filters to
 * onFiltersLoadingCompleted; when the load fails, the filters stored before.
 */
public abstract class GetFiltersEvent<T> extends FragmentAccessEvent<T> {

    private static final long serialVersionUID = 1L;

    private final String account;

    protected GetFiltersEvent(T owner, String account) {
        super(owner);
        this.account = account;
    }

    @Override
    public void access(AccessProcessor accessProcessor) throws AccessibilityException {
        getDataManagerOrThrow().refreshFilters(accessProcessor, account, this);
    }

    @Override
    public void onComplete(T owner, Command command) {
        onFiltersLoadingCompleted(owner, CommonDataManager.from(getAppContext()).getFilters(account));
    }

    protected abstract void onFiltersLoadingCompleted(@NonNull T owner, @NonNull List<Filter> filters);
}
