/*
 * A settings screen listing a push messaging switch and a push subscriptions row, which
 * onPushMessagingChanged shows when push is turned on and canShowPushSubscriptions allows it.
 * newInstance stores the settings as arguments; onViewCreated builds the adapter from them, wires
 * row taps, then calls initializePush. Flipping the switch stores the choice in the application
 * and shows or hides the subscriptions row. The host activity must implement
 * FeatureSupportInterface and the application PushManagerInterface.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.jacobsmedia.view.ListDialogFragment;
import com.quavaren.wallaby.feature.AppSettingsCommon;
import com.quavaren.wallaby.feature.FeatureSupportInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings screen: a push messaging switch and the push subscriptions row, which subclasses
 * connect to their push provider.
 */
public abstract class AppSettingsCommonFragment extends Fragment implements ListDialogFragment.ListDialogFragmentMultiChoiceListener {

    private static final String ARG_APP_SETTINGS = "com.quavaren.wallaby.APP_SETTINGS";

    protected FeatureSupportInterface _featureSupport;
    protected SettingsAdapter _adapter;

    /**
     * Takes the subclass instance, so the caller gets its own type back with the settings
     * attached; call it before the fragment is added, since onViewCreated reads them.
     */
    public static <T extends AppSettingsCommonFragment> T newInstance(T fragment, AppSettingsCommon appSettings) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_APP_SETTINGS, appSettings);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Connects the push rows to the push provider, once the view exists.
     */
    protected abstract boolean initializePush();

    /**
     * Passed to AppSettingsCommon.getSubscriptionSettingType when the adapter is built.
     */
    protected abstract boolean pushHasStatus();

    /**
     * Checked when the switch is turned on; false keeps the subscriptions row hidden.
     */
    protected abstract boolean canShowPushSubscriptions();

    /**
     * The push subscriptions row was tapped.
     */
    protected abstract void showPushSubscriptions();

    /**
     * A row of the given type was bound with this status view.
     */
    protected abstract void connectStatusViewForSettingType(TextView textView, AppSettingsCommon.SettingType type);

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Throws ClassCastException unless the host activity implements FeatureSupportInterface;
        // the adapter reads the switch state from it.
        _featureSupport = (FeatureSupportInterface) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_app_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        AppSettingsCommon appSettings = requireArguments().getParcelable(ARG_APP_SETTINGS);
        // The subscriptions row type is fixed here for the adapter's whole life.
        _adapter = new SettingsAdapter(appSettings.getSubscriptionSettingType(_featureSupport, pushHasStatus()));
        ListView list = view.findViewById(R.id.settings_list);
        list.setAdapter(_adapter);
        // Tapping the switch row flips its switch, which fires the switch's listener just as a
        // direct tap would; any other row is the subscriptions row.
        list.setOnItemClickListener((parent, row, position, id) -> {
            if (_adapter.getItem(position) == AppSettingsCommon.SettingType.PUSH_MESSAGING) {
                ((CompoundButton) row.findViewById(R.id.setting_switch)).toggle();
            } else {
                showPushSubscriptions();
            }
        });
        // Called last, after _adapter exists, so the subclass can already use it.
        initializePush();
    }

    /**
     * Stores the choice in the application, then shows the subscriptions row only if push is now
     * on and canShowPushSubscriptions agrees; turning push off always hides it.
     */
    private void onPushMessagingChanged(boolean isEnabled) {
        ((PushManagerInterface) requireActivity().getApplication()).setPushMessagingEnabled(isEnabled);
        if (isEnabled && canShowPushSubscriptions()) {
            _adapter.showPushSubscriptions();
        } else {
            _adapter.hidePushSubscriptions();
        }
    }

    /**
     * The screen's rows: the push switch, then the subscriptions row while it is shown.
     */
    protected class SettingsAdapter extends BaseAdapter {

        /**
         * May be null, and then showPushSubscriptions adds nothing.
         */
        private final AppSettingsCommon.SettingType _subscriptionType;
        /**
         * Starts with the switch row alone; the subscriptions row is added after it only through
         * showPushSubscriptions.
         */
        private final List<AppSettingsCommon.SettingType> _rows = new ArrayList<>();

        SettingsAdapter(AppSettingsCommon.SettingType subscriptionType) {
            _subscriptionType = subscriptionType;
            _rows.add(AppSettingsCommon.SettingType.PUSH_MESSAGING);
        }

        public void showPushSubscriptions() {
            // The contains check keeps a second call from adding a duplicate row.
            if (_subscriptionType != null && !_rows.contains(_subscriptionType)) {
                _rows.add(_subscriptionType);
                notifyDataSetChanged();
            }
        }

        public void hidePushSubscriptions() {
            // Notifies only when a row was actually removed.
            if (_rows.remove(_subscriptionType)) {
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return _rows.size();
        }

        @Override
        public AppSettingsCommon.SettingType getItem(int position) {
            return _rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView : LayoutInflater.from(parent.getContext()).inflate(R.layout.app_settings_row, parent, false);
            AppSettingsCommon.SettingType type = getItem(position);
            boolean isSwitch = type == AppSettingsCommon.SettingType.PUSH_MESSAGING;
            TextView title = row.findViewById(R.id.setting_title);
            title.setText(isSwitch ? R.string.feature_app_settings_name_push_messaging : R.string.feature_app_settings_name_push_subscriptions);
            CompoundButton toggle = row.findViewById(R.id.setting_switch);
            // The listener is cleared before setChecked, so rebinding a recycled row doesn't fire
            // onPushMessagingChanged with the stored value.
            toggle.setOnCheckedChangeListener(null);
            toggle.setVisibility(isSwitch ? View.VISIBLE : View.GONE);
            toggle.setChecked(_featureSupport.isPushMessagingEnabled());
            toggle.setOnCheckedChangeListener((button, isChecked) -> onPushMessagingChanged(isChecked));
            TextView status = row.findViewById(R.id.setting_status);
            // The status view shows only for PUSH_SUBSCRIPTIONS_WITH_STATUS rows, yet every row is
            // passed to connectStatusViewForSettingType.
            status.setVisibility(type == AppSettingsCommon.SettingType.PUSH_SUBSCRIPTIONS_WITH_STATUS ? View.VISIBLE : View.GONE);
            connectStatusViewForSettingType(status, type);
            return row;
        }
    }
}
