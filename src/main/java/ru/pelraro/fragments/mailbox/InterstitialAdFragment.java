package ru.pelraro.fragments.mailbox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.util.Collections;

import park.hotm.email.app.R;

import ru.pelraro.data.cmd.database.AdvertisingContentInfo;
import ru.pelraro.data.entities.AdsStatistic;
import ru.pelraro.data.entities.InterstitialContent;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.AdsManager;
import ru.pelraro.logic.content.Advertising;
import ru.pelraro.logic.content.AdvertisingContent;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * A fragment without a view that loads the full-screen ad of a place as soon as it is attached and
 * shows it when asked (or at once, if attached so). The ad opens in a dialog: its show is tracked,
 * its button follows the ad's link, and once it is closed the host activity is asked to finish.
 */
@LogConfig(logLevel = Level.D, logTag = "InterstitialAdFragment")
public class InterstitialAdFragment extends Fragment implements AdsManager.Listener {

    private static final Log LOG = Log.getLog(InterstitialAdFragment.class);
    public static final String TAG = "INTERSTITIAL";
    private static final String ARG_CONTENT_INFO = "content_info";
    private static final String ARG_SHOW_ON_LOAD = "show_on_load";

    /**
     * The host activity: told when the ad shown is closed.
     */
    public interface InterstitialAdListener {
        void onFinishRequested();
    }

    private InterstitialContent content;
    private Dialog dialog;

    /**
     * Adds the fragment (tag INTERSTITIAL) to the activity unless it is there already.
     */
    public static void attach(FragmentActivity activity, AdvertisingContentInfo contentInfo, boolean showOnLoad) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag(TAG) == null) {
            Bundle args = new Bundle();
            args.putSerializable(ARG_CONTENT_INFO, contentInfo);
            args.putBoolean(ARG_SHOW_ON_LOAD, showOnLoad);
            InterstitialAdFragment fragment = new InterstitialAdFragment();
            fragment.setArguments(args);
            fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdvertisingContentInfo contentInfo = (AdvertisingContentInfo) getArguments().getSerializable(ARG_CONTENT_INFO);
        try {
            getAdsManager().forContent(contentInfo).withListener(this).load();
        } catch (AccessibilityException e) {
            LOG.w("No interstitial without access", e);
        }
    }

    private AdsManager getAdsManager() {
        return CommonDataManager.from(getContext()).getAdsManager();
    }

    @Override
    public void onSuccess(AdvertisingContent<?> loaded) {
        if (loaded.getType() != Advertising.Type.INTERSTITIAL) {
            return;
        }
        content = (InterstitialContent) loaded;
        if (getArguments().getBoolean(ARG_SHOW_ON_LOAD)) {
            showAd();
        }
    }

    /**
     * No ad is loaded; showAd will say so.
     */
    @Override
    public void onError() {
    }

    /**
     * Shows the loaded ad once. False when none is loaded or the fragment is not attached.
     */
    public boolean showAd() {
        final InterstitialContent shown = content;
        if (shown == null || !isAdded()) {
            return false;
        }
        content = null;
        dialog = new AlertDialog.Builder(getActivity())
                .setTitle(shown.getTitle())
                .setMessage(shown.getText())
                .setPositiveButton(R.string.interstitial_open, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        getAdsManager().createLinkTracker(shown.getUrl())
                                .setLinkSource(shown.getLocation().name().toLowerCase())
                                .setLinkTarget("interstitial")
                                .track(null);
                    }
                })
                .setNegativeButton(R.string.interstitial_close, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        dialog = null;
                        if (getActivity() instanceof InterstitialAdListener) {
                            ((InterstitialAdListener) getActivity()).onFinishRequested();
                        }
                    }
                })
                .show();
        if (shown.getShowUrl() != null) {
            getAdsManager().createStatisticsTracker(Collections.singletonList(new AdsStatistic(shown.getShowUrl()))).track();
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // Closed with the activity: the host is not asked to finish again.
        if (dialog != null) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }
        super.onDestroy();
    }
}
