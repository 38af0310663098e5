/*
 * Checks that MailItemTransactionCategory.from turns each constant's toString back into that
 * constant regardless of case. It also checks that an unknown name throws NoSuchElementException
 * and that a category's name resource resolves to its display string.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.NoSuchElementException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class MailItemTransactionCategoryTest {

    @Test
    public void analyticsNameParsesBackToItsCategoryWhateverTheCase() {
        for (MailItemTransactionCategory category : MailItemTransactionCategory.values()) {
            assertSame(category, MailItemTransactionCategory.from(category.toString()));
        }
        // "Travel" is in mixed case, so a match here shows the lookup ignores case.
        assertSame(MailItemTransactionCategory.TRAVEL, MailItemTransactionCategory.from("Travel"));
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Events", context.getString(MailItemTransactionCategory.EVENT.getNameResourceId()));
    }

    @Test(expected = NoSuchElementException.class)
    public void unknownCategoryIsRefused() {
        MailItemTransactionCategory.from("groceries");
    }
}
