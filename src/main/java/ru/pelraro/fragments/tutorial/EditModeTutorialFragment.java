/*
 * onCreateView builds the tutorial view and places it from the "avatar_params" argument.
 * updateAvatarsParams writes new params back into the arguments, so a view created later starts at
 * the latest position. A view that already exists is moved at once.
 */
package ru.pelraro.fragments.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.pelraro.fragments.view.EditModeTutorialView;

/**
 * Shows the edit-mode tutorial at the avatar given in the argument avatar_params.
 */
public class EditModeTutorialFragment extends Fragment {

    private EditModeTutorialView view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = new EditModeTutorialView(getContext());
        // getArguments() must be non-null here and in updateAvatarsParams, so the fragment needs
        // an arguments bundle when it is created.
        EditModeTutorialView.AvatarsParams params = getArguments().getParcelable("avatar_params");
        // Without params the view keeps its default padding, at the top left.
        if (params != null) {
            view.setAvatarsParams(params);
        }
        return view;
    }

    public void updateAvatarsParams(EditModeTutorialView.AvatarsParams params) {
        getArguments().putParcelable("avatar_params", params);
        // Before onCreateView has run, view is null, and the stored argument is all that changes.
        if (view != null) {
            view.setAvatarsParams(params);
        }
    }
}
