package ru.pelraro.ui.portal;

import ru.pelraro.ui.SlideStackActivity;

/**
 * The mail portal's main screen: the mail app's main screen (the portal's other apps are not part
 * of this program).
 */
public class MailPortalActivity extends SlideStackActivity {
}
