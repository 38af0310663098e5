package ru.pelraro.auth;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import park.hotm.email.app.R;

/**
 * The login suggestions area of the welcome screen. Its settings decide whether it is shown; the
 * host gives the settings, the avatars of suggested logins and hears when the user is done with it.
 */
public class LoginSuggestFragment extends Fragment {

    public interface Listener {
        void onLoginSuggestDone();

        @NonNull
        LoginSuggestSettings getLoginSuggestSettings();
    }

    public interface AvatarProvider {
        void setPlaceholderImage(ImageView imageView, int size);

        void loadImage(ImageView imageView, String src, int placeholderId);
    }

    public interface LoginSuggestSettings {
        boolean isEnabled();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_suggest_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() instanceof Listener) {
            applySettings(((Listener) getActivity()).getLoginSuggestSettings());
        }
    }

    void applySettings(LoginSuggestSettings settings) {
        View view = getView();
        if (view != null) {
            view.setVisibility(settings.isEnabled() ? View.VISIBLE : View.GONE);
        }
    }
}
