package ru.pelraro.fragments.mailbox;

import android.view.View;

import java.io.Serializable;

import ru.pelraro.data.entities.Attach;

/**
 * Remembers what was being saved to the cloud (one attachment or all of them), for a retry. No
 * cloud storage is reachable from this program, so a retry has nothing to send again.
 */
public class SaveToCloudController implements Serializable {

    private static final long serialVersionUID = -5083049318233262785L;

    private Attach attach;
    private boolean all;

    public void setAttach(Attach attach) {
        this.attach = attach;
        this.all = false;
    }

    public void setAllAttaches() {
        this.attach = null;
        this.all = true;
    }

    public View.OnClickListener getRetryListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attach = null;
                all = false;
            }
        };
    }
}
