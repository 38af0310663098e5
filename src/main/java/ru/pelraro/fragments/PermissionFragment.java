/*
 * Shows an explanation with Allow and Skip buttons for one runtime permission, which each subclass
 * supplies along with its request code and explanation text. Allow passes the permission's name to
 * the fragment's own requestPermissions under the subclass's request code, and the answer comes
 * back through onRequestPermissionsResult. Both that answer and a Skip tap end in onDone, which
 * notifies the hosting activity if it implements Listener.
 */
package ru.pelraro.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import park.hotm.email.app.R;

import ru.pelraro.logic.content.Permission;
import ru.pelraro.ui.RequestCode;

/**
 * A step that asks for one runtime permission. "Allow" asks the system, "Skip" does not; either
 * way the host hears onPermissionDone() once the step is over, whatever the user chose.
 */
public abstract class PermissionFragment extends Fragment {

    public interface Listener {
        void onPermissionDone();
    }

    protected abstract Permission getPermission();

    protected abstract RequestCode getRequestCode();

    protected abstract int getExplanationRes();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.permission_fragment, container, false);
        ((TextView) view.findViewById(R.id.permission_explanation)).setText(getExplanationRes());
        view.findViewById(R.id.permission_allow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request code must match the one checked in onRequestPermissionsResult, or
                // the step never ends. The grant results are not read, so a denial ends the step
                // just as a grant does.
                requestPermissions(new String[]{getPermission().getName()}, getRequestCode().id());
            }
        });
        view.findViewById(R.id.permission_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDone();
            }
        });
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results under any other request code are passed to super and otherwise ignored, so they
        // do not end this step.
        if (requestCode == getRequestCode().id()) {
            onDone();
        }
    }

    private void onDone() {
        // Nothing is called when the activity does not implement Listener, or when the fragment is
        // detached: getActivity() then returns null, and instanceof is false for null.
        if (getActivity() instanceof Listener) {
            ((Listener) getActivity()).onPermissionDone();
        }
    }
}
