/*
 * Adds push topic subscriptions, backed by the Jacapush singleton, to the common settings list.
 * initializePush registers observers tied to the view lifecycle. The topics observer caches the
 * list and shows or hides the subscriptions row. The status and last-sync observers both feed
 * updatePushStatus, which writes into whichever status TextView connectStatusViewForSettingType
 * last attached. showPushSubscriptions builds a multi-choice dialog from the cached topics in list
 * order, and onListItemsSelected maps the chosen positions back onto that same list to send only
 * the topics that changed or are pending.
 */
package com.quavaren.wallaby;

import android.util.Log;
import android.widget.TextView;

import androidx.lifecycle.LiveData;

import com.quavaren.push.Jacapush;
import com.quavaren.push.model.Status;
import com.quavaren.push.model.Topic;
import com.quavaren.wallaby.api.ApiType;
import com.quavaren.wallaby.feature.AppSettings;
import com.quavaren.wallaby.feature.AppSettingsCommon;
import com.jacobsmedia.view.ListDialogFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fragment implementation of settings list, with Jacapush topic subscriptions.
 */
public class AppSettingsFragment extends AppSettingsCommonFragment {

    /**
     * Hands a new fragment to the two-argument newInstance overload together with the settings.
     */
    public static AppSettingsFragment newInstance(AppSettings appSettings) {
        return newInstance(new AppSettingsFragment(), appSettings);
    }

    private LiveData<Status> pushSubscriptionStatus;
    private LiveData<Long> pushTopicTimestamp;
    /**
     * Latest topic list from the Jacapush observer; null until the first emission, and it stays
     * null when no JACAPUSH API is configured.
     */
    private List<Topic> _pushTopics;

    @Override
    protected boolean initializePush() {
        // Push is wired only when a JACAPUSH API exists; otherwise both LiveData fields stay null,
        // which connectStatusViewForSettingType checks before reading them.
        if (_featureSupport.getApiOfType(ApiType.JACAPUSH) != null) {

            Jacapush jacapush = Jacapush.getInstance();

            jacapush.getTopics()
                    .observe(getViewLifecycleOwner(), topics -> {
                        _pushTopics = topics;
                        // Topics can arrive before the adapter is set, in which case only the
                        // cache is updated.
                        if (_adapter != null) {
                            // The row is shown only for a non-empty list with push messaging
                            // enabled, so a null or empty list hides it.
                            if (topics != null && !topics.isEmpty() && _featureSupport.isPushMessagingEnabled()) {
                                _adapter.showPushSubscriptions();
                            } else {
                                _adapter.hidePushSubscriptions();
                            }
                        }
                    });

            pushSubscriptionStatus = jacapush.getSubscriptionStatus();
            pushTopicTimestamp = jacapush.getLastTopicSync();

            // Each observer reads the other source's current value, so the text always reflects
            // both; either value may still be null before its first emission.
            pushSubscriptionStatus.observe(getViewLifecycleOwner(), status -> updatePushStatus(status, pushTopicTimestamp.getValue()));
            pushTopicTimestamp.observe(getViewLifecycleOwner(), timestamp -> updatePushStatus(pushSubscriptionStatus.getValue(), timestamp));
        }

        // Returns true even when Jacapush is not configured and nothing was observed.
        return true;
    }

    @Override
    protected boolean pushHasStatus() {
        return true;
    }

    @Override
    protected boolean canShowPushSubscriptions() {
        // Unlike the topics observer, this check ignores whether push messaging is enabled.
        return _pushTopics != null && !_pushTopics.isEmpty();
    }

    @Override
    protected void showPushSubscriptions() {
        String[] allTopics;
        boolean[] enabledTopics;
        // With null or empty topics the count is 0 and no dialog opens.
        int count = (_pushTopics != null) ? _pushTopics.size() : 0;
        if (count > 0) {
            allTopics = new String[count];
            enabledTopics = new boolean[count];
            int index = 0;
            // Dialog position i is the topic at position i of _pushTopics, which
            // onListItemsSelected relies on.
            for (Topic topic : _pushTopics) {
                allTopics[index] = topic.getDisplayName();
                enabledTopics[index] = topic.isSubscribed();
                index++;
            }
            ListDialogFragment dialog = ListDialogFragment.newMultiChoiceInstance(R.string.feature_app_settings_name_push_subscriptions, allTopics,
                    enabledTopics, true);
            // Confirmed choices come back to onListItemsSelected on this fragment.
            dialog.setListDialogFragmentMultiChoiceListener(this);
            dialog.show(getChildFragmentManager(), "list");
        }
    }

    @Override
    public void onListItemsSelected(ListDialogFragment listDialogFragment, List<Integer> selected) {
        // The selection is read against whatever _pushTopics holds when it arrives, so that list
        // must be non-null and in the order the dialog showed.
        List<Topic> topics = new ArrayList<>(_pushTopics.size());
        int nextTopic = 0;
        for(Topic topic : _pushTopics) {
            // The post-increment checks position 0 for the first topic; for example, with A
            // subscribed, B not, and selection [1], A gets false and B gets true, so both are
            // sent.
            boolean subscribe = selected.contains(nextTopic++);
            // A topic with a pending subscription is resent even if unchanged, so the chosen state
            // replaces whatever is pending.
            if (topic.isSubscribed() != subscribe || topic.getPendingSubscribed() != null) {
                topics.add(topic.withSubscribed(subscribe));
            }
        }
        // Nothing is sent when no topic changed.
        if (topics.size() > 0) {
            Jacapush.getInstance().updateSubscriptions(requireContext(), topics);
        }

    }

    /**
     * Created on first display of a timestamp and then reused.
     */
    private DateFormat pushStatusDateFormat;
    /**
     * The one view currently showing push status, or null when no status row is bound.
     */
    private TextView pushStatusTextView;

    @Override
    protected void connectStatusViewForSettingType(TextView textView, AppSettingsCommon.SettingType type) {
        Log.d("AppSettingsF", "connectStatusViewForSettingType: " + type);
        if (type == AppSettingsCommon.SettingType.PUSH_SUBSCRIPTIONS_WITH_STATUS) {
            pushStatusTextView = textView;
            // A newly bound status row shows the current values at once instead of waiting for the
            // next change.
            if (pushSubscriptionStatus != null && pushTopicTimestamp != null) {
                updatePushStatus(pushSubscriptionStatus.getValue(), pushTopicTimestamp.getValue());
            }
        } else if (textView == pushStatusTextView) {
            pushStatusTextView = null;
        }
    }

    private void updatePushStatus(Status status, Long timestamp) {
        Log.d("AppSettingsF", "updatePushStatus: " + status + ", " + (timestamp == null ? "never" : new Date(timestamp)));
        // Updates with no view bound are dropped; the next connect re-reads the current values.
        if (pushStatusTextView != null) {
            // LOADING comes first, then ERROR, then success text; a null status also falls through
            // to the success text, which says "never" when there is no timestamp.
            if (status == Status.LOADING) {
                pushStatusTextView.setText(R.string.feature_app_settings_push_subscriptions_status_loading);
            } else if (status == Status.ERROR) {
                pushStatusTextView.setText(R.string.feature_app_settings_push_subscriptions_status_error);
            } else if (timestamp == null) {
                pushStatusTextView.setText(getString(R.string.feature_app_settings_push_subscriptions_status_success_format,
                        getString(R.string.feature_app_settings_push_subscriptions_status_never)));
            } else {
                if (pushStatusDateFormat == null) {
                    pushStatusDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
                }
                pushStatusTextView.setText(getString(R.string.feature_app_settings_push_subscriptions_status_success_format,
                        pushStatusDateFormat.format(new Date(timestamp))));
            }
        }
    }
}
