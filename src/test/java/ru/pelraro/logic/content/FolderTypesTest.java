/*
 * Plain JUnit test, without Robolectric, of static folder classification helpers that decide by
 * folder id alone. folder() builds a MailBoxFolder with only its id set.
 */
package ru.pelraro.logic.content;

import org.junit.Test;

import ru.pelraro.data.entities.MailBoxFolder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FolderTypesTest {

    private static MailBoxFolder folder(long id) {
        MailBoxFolder folder = new MailBoxFolder();
        folder.setId(id);
        return folder;
    }

    @Test
    public void systemAndVirtualFoldersAreToldByTheirIds() {
        assertTrue(FolderTypes.isTrash(folder(500002L)));
        assertTrue(FolderTypes.isSpam(folder(950L)));
        // Id 0 counts as neither trash nor spam, -1 counts as virtual, and 0 is not a virtual id.
        assertFalse(FolderTypes.isTrash(folder(0L)) || FolderTypes.isSpam(folder(0L)));
        assertTrue(VirtualFoldersContainer.isVirtualFolder(folder(-1L)));
        assertFalse(VirtualFoldersContainer.isVirtualFolderId(0L));
    }
}
