package ru.pelraro.mailbox.content;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.data.entities.MailMessage;
import ru.pelraro.logic.content.impl.CommonDataManager;

/**
 * Names the mails an action changes (given mails, or the mails of threads in folders) and makes
 * the editor that changes them.
 */
public abstract class EditorFactory implements Serializable {

    private static final long serialVersionUID = -4424706303591563451L;

    public Editor edit(CommonDataManager dataManager) {
        return new Editor(dataManager, this);
    }

    /**
     * The server ids of the mails, as the data manager knows them now.
     */
    public abstract String[] getMailIds(CommonDataManager dataManager);

    /**
     * Given mails.
     */
    public static class MailsEditorFactory extends EditorFactory {
        private static final long serialVersionUID = 4133911722286734010L;
        private final String[] mailIds;

        public MailsEditorFactory(String... mailIds) {
            this.mailIds = mailIds;
        }

        @Override
        public String[] getMailIds(CommonDataManager dataManager) {
            return mailIds.clone();
        }
    }

    /**
     * The stored mails of threads, each thread in its folder (parallel arrays).
     */
    public static class ThreadEditorFactory extends EditorFactory {
        private static final long serialVersionUID = -2062591618001436447L;
        private final String[] threadIds;
        private final long[] folderIds;

        public ThreadEditorFactory(String[] threadIds, long[] folderIds) {
            this.threadIds = threadIds;
            this.folderIds = folderIds;
        }

        @Override
        public String[] getMailIds(CommonDataManager dataManager) {
            List<String> ids = new ArrayList<>();
            String login = dataManager.getActiveLogin();
            try {
                for (int i = 0; i < threadIds.length; i++) {
                    for (MailMessage mail : MailContentProvider.getMailsDao(dataManager.getApplication()).queryBuilder()
                            .where().eq(OrmContentProvider.COL_ACCOUNT, login).and()
                            .eq(MailMessage.COL_NAME_THREAD, threadIds[i]).and()
                            .eq(MailMessage.COL_NAME_FOLDER, folderIds[i]).query()) {
                        ids.add(mail.getId());
                    }
                }
            } catch (SQLException e) {
                return new String[0];
            }
            return ids.toArray(new String[0]);
        }
    }
}
