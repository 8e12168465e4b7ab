package com.belrazo.binder.apps.agent;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.fragment.BaseFragment;
import com.belrazo.binder.util.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Browses the drives, folders and files of a computer through the agent kept in AgentRegistry.
 * Opening a drive or folder asks the presenter for its content; picking a file hands it to the
 * presenter, which takes it into the conversation. Back climbs to the folder above, and from the
 * top level leaves the screen.
 */
public class AgentView extends BaseFragment implements AdapterView.OnItemClickListener {

    private AgentPresenter presenter;
    private ListView listView;
    private ProgressBar progress;
    private ItemAdapter adapter;
    private final Stack<AgentItem> openFolders = new Stack<AgentItem>();

    private AgentRegistry.AgentProvider getProvider() {
        return AgentRegistry.getInstance().getProvider();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        FrameLayout root = new FrameLayout(context);
        // stacked over the computer list, which would show through
        root.setBackgroundColor(android.graphics.Color.WHITE);
        listView = new ListView(context);
        root.addView(listView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        progress = new ProgressBar(context);
        FrameLayout.LayoutParams center = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER);
        root.addView(progress, center);
        progress.setVisibility(View.GONE);
        contentView = root;
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new ItemAdapter(view.getContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        if (getProvider() != null) {
            getActivity().setTitle(getProvider().getTitle());
            presenter = getProvider().createPresenter(this);
        }
        if (presenter != null) {
            presenter.bindContext(getActivity());
            // isPasscodeVerified is PasscodeCache.tryAutoLogin: true when a locked computer has no passcode applied
            if (presenter instanceof PasscodeHandler && ((PasscodeHandler) presenter).isPasscodeVerified()) {
                ((PasscodeHandler) presenter).retry();
            } else {
                open(null);
            }
        }
    }

    @Override
    public void onDestroyView() {
        dismissPasscodeDialog();
        if (presenter != null) {
            presenter.unbindContext();
        }
        super.onDestroyView();
    }

    /**
     * Back climbs one folder; true when it did.
     */
    public boolean onBackPressed() {
        if (openFolders.isEmpty()) {
            if (getProvider() != null) {
                getProvider().closeActivity(getActivity());
            }
            return false;
        }
        openFolders.pop();
        open(openFolders.isEmpty() ? null : openFolders.peek());
        return true;
    }

    private void open(AgentItem folder) {
        if (presenter == null) {
            return;
        }
        String path = folder == null ? "/" : folder.path;
        Object data = folder == null ? null : folder.entry;
        setLoading(true);
        ArrayList<AgentItem> items = presenter.onEvent(path, data);
        if (presenter.getExecutionMode() == AgentPresenter.ExecutionMode.Synchronous) {
            setEntries(items == null ? new ArrayList<AgentItem>() : items);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AgentItem item = adapter.getItem(position);
        if (item == null || !item.enabled) {
            return;
        }
        if (item.expandable) {
            openFolders.push(item);
            open(item);
        } else if (presenter != null) {
            String folder = openFolders.isEmpty() ? "/" : openFolders.peek().path;
            Bundle args = getArguments();
            AgentRequest request = new AgentRequest(args == null ? null : args.getString("REQUEST_FROM"));
            presenter.attachAgent(item, folder, request, null);
            // the browser returns having uploaded (a cancelled request 103 would stop a page view awaiting what arrives)
            getActivity().setResult(Activity.RESULT_OK);
        }
    }

    // ---- called by the presenter --------------------------------------------------------------

    public void setLoading(boolean loading) {
        if (progress != null) {
            progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    public void hideProgress() {
        setLoading(false);
    }

    public void setEntries(List<AgentItem> items) {
        hideProgress();
        if (adapter != null) {
            adapter.setNotifyOnChange(false);
            adapter.clear();
            adapter.addAll(items);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The item changed (its preview arrived, for one): its row is drawn again.
     */
    public void refreshItem(AgentItem item) {
        if (adapter != null && adapter.getPosition(item) >= 0) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The computer was unlocked or changed: its current folder is listed again.
     */
    public void refreshDisplay() {
        open(openFolders.isEmpty() ? null : openFolders.peek());
    }

    public void showMessage(String message) {
        hideProgress();
        Activity activity = getActivity();
        if (activity != null) {
            UiUtils.showToast(activity, message);
        }
    }

    public void showError(String message) {
        showMessage(message);
    }

    /**
     * The passcode prompt closed: the keyboard it raised goes away.
     */
    public void dismissPasscodeDialog() {
        Activity activity = getActivity();
        if (activity != null) {
            UiUtils.hideSoftKeyboard(activity);
        }
    }

    private static class ItemAdapter extends ArrayAdapter<AgentItem> {
        ItemAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_2, android.R.id.text1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            AgentItem item = getItem(position);
            ((TextView) view.findViewById(android.R.id.text1)).setText(item.name);
            TextView detail = (TextView) view.findViewById(android.R.id.text2);
            if (item.expandable) {
                detail.setText(item.modified);
            } else {
                detail.setText(Formatter.formatFileSize(getContext(), item.size)
                        + (item.modified == null ? "" : "  " + item.modified));
            }
            view.setEnabled(item.enabled);
            return view;
        }
    }
}
