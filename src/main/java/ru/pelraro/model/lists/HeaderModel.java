package ru.pelraro.model.lists;

import ru.pelraro.data.dao.ObservableContent;
import ru.pelraro.data.entities.MailMessage;
import ru.pelraro.logic.content.ContentAccessor;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.header.HeaderInfo;
import ru.pelraro.mailbox.content.MailContentProvider;

/**
 * The mail a header names, as the data manager holds it for the active account; null while the
 * mail is not known.
 */
public class HeaderModel extends ContentModel<MailMessage> {

    static final String MAIL_TYPE = "vnd.android.cursor.item/vnd." + MailContentProvider.AUTHORITY + "." + MailMessage.TABLE_NAME;

    private final DataManager dataManager;
    private final HeaderInfo headerInfo;

    public HeaderModel(DataManager dataManager, ObservableContent content, ContentAccessor accessor, HeaderInfo headerInfo) {
        super(content, accessor, MAIL_TYPE);
        this.dataManager = dataManager;
        this.headerInfo = headerInfo;
    }

    @Override
    MailMessage read() {
        return dataManager.getMessage(dataManager.getActiveLogin(), headerInfo.getMailMessageId());
    }
}
