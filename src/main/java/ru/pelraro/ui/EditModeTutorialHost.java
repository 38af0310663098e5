package ru.pelraro.ui;

import ru.pelraro.fragments.view.EditModeTutorialView;

/**
 * A screen that can lay the list's edit-mode tutorial over itself.
 */
public interface EditModeTutorialHost {
    void showEditModeTutorial(EditModeTutorialView.AvatarsParams params);

    void updateEditModeTutorial(EditModeTutorialView.AvatarsParams params);
}
