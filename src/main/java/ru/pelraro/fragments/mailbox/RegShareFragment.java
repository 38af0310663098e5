package ru.pelraro.fragments.mailbox;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import park.hotm.email.app.R;

/**
 * An overlay shown on top of the welcome steps after a registration, inviting the user to share
 * the new address. Its close button asks the host to remove it.
 */
public class RegShareFragment extends Fragment {

    public interface Listener {
        void removeRegShareFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reg_share_fragment, container, false);
        view.findViewById(R.id.reg_share_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof Listener) {
                    ((Listener) getActivity()).removeRegShareFragment();
                }
            }
        });
        return view;
    }
}
