package com.belrazo.binder.apps.cloud;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import com.belrazo.binder.BusHolder;
import com.belrazo.binder.adapter.Result;
import com.belrazo.binder.apps.browser.DataProvider;
import com.belrazo.binder.apps.browser.DownloadException;
import com.belrazo.binder.apps.browser.Entry;
import com.belrazo.binder.fragment.FileBrowserFragment;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.util.FileSizeUtil;
import com.belrazo.binder.util.MimeTypes;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Browses the files of the cloud storage service kept in CloudProviderManager and imports the
 * ticked files: they are downloaded to the "downloads" folder named by the arguments and handed to
 * the screen that asked ("REQUEST_FROM") as token 166 with their local paths.
 */
public class CloudFileListFragment extends FileBrowserFragment<Entry> {
    private static final String ROOT_PATH = "/";

    private DataProvider dataProvider;

    private CloudProviderManager.Provider getProvider() {
        return CloudProviderManager.getInstance().getProvider();
    }

    private DataProvider getDataProvider() {
        if (dataProvider == null && getProvider() != null) {
            dataProvider = getProvider().createProvider(this);
            if (dataProvider != null) {
                dataProvider.init(getActivity());
            }
        }
        return dataProvider;
    }

    @Override
    public void onDestroy() {
        if (dataProvider != null) {
            dataProvider.release();
            dataProvider = null;
        }
        super.onDestroy();
    }

    private String getArgString(String key) {
        Bundle args = getArguments();
        return args == null ? null : args.getString(key);
    }

    @Override
    protected int getSignOutTitle() {
        return getProvider() != null ? getProvider().getSignOutTitle() : super.getSignOutTitle();
    }

    /**
     * FileBrowserFragment lets the user tick the entries accepted here, after checking their
     * format and size, and opens the others through onFileSelected: files are ticked, folders are
     * opened.
     */
    @Override
    protected boolean isFolder(Entry item) {
        return item != null && !item.folder;
    }

    @Override
    protected void onFileSelected(Entry item) {
        if (item != null && item.folder) {
            listFolder(item.path, item.name);
        }
    }

    @Override
    protected void onSignOut() {
        if (getProvider() != null) {
            getProvider().signOut(getActivity());
        }
    }

    @Override
    protected void reloadItems() {
        String title = getProvider() != null ? getProvider().getTitle() : ROOT_PATH;
        listFolder(ROOT_PATH, title);
    }

    @Override
    protected boolean isSizeExceeded(Entry item) {
        return item != null && item.size > FileSizeUtil.sizeLimit;
    }

    @Override
    protected boolean isFormatSupported(Entry item) {
        return item != null && MimeTypes.isViewableFile(MimeTypes.getExtension(item.name));
    }

    @Override
    protected void loadItems(List<Entry> items) {
        if (items == null || items.isEmpty() || getDataProvider() == null) {
            return;
        }
        new DownloadTask(getDataProvider(), getArgString("downloads"), getArgString("REQUEST_FROM"), getActivity())
                .execute(items.toArray(new Entry[items.size()]));
    }

    @Override
    protected Result<Entry> createAdapter(String name) {
        return new CloudEntryAdapter(getActivity(), name);
    }

    private void listFolder(String path, String title) {
        if (getDataProvider() == null) {
            return;
        }
        new ListTask(this, getDataProvider(), title).execute(path);
    }

    void onFolderListed(String title, List<Entry> entries, String error) {
        if (getActivity() == null) {
            return;
        }
        if (error != null) {
            UiUtils.showToast(getActivity(), error);
            return;
        }
        openFolder(title);
        replaceItems(entries);
    }

    /**
     * Lists a folder off the main thread; the provider blocks until the answer is there.
     */
    private static class ListTask extends AsyncTask<String, Void, List<Entry>> {
        private final CloudFileListFragment fragment;
        private final DataProvider provider;
        private final String title;
        private String error;

        ListTask(CloudFileListFragment fragment, DataProvider provider, String title) {
            this.fragment = fragment;
            this.provider = provider;
            this.title = title;
        }

        @Override
        protected List<Entry> doInBackground(String... paths) {
            try {
                return provider.search(paths[0], null);
            } catch (com.belrazo.binder.apps.browser.Result e) {
                error = e.getMessage();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Entry> entries) {
            fragment.onFolderListed(title, entries == null ? new ArrayList<Entry>() : entries, error);
        }
    }

    /**
     * Downloads the ticked files, then hands their local paths on and closes the browser.
     */
    private static class DownloadTask extends AsyncTask<Entry, Void, List<String>> {
        private final DataProvider provider;
        private final String downloadsPath;
        private final String requestFrom;
        private final Activity activity;

        DownloadTask(DataProvider provider, String downloadsPath, String requestFrom, Activity activity) {
            this.provider = provider;
            this.downloadsPath = downloadsPath;
            this.requestFrom = requestFrom;
            this.activity = activity;
        }

        @Override
        protected List<String> doInBackground(Entry... entries) {
            List<String> paths = new ArrayList<String>();
            File folder = new File(downloadsPath == null ? activity.getCacheDir().getPath() : downloadsPath);
            folder.mkdirs();
            for (Entry entry : entries) {
                File target = new File(folder, entry.name);
                try {
                    provider.download(entry, target.getPath(), null, null);
                    paths.add(target.getPath());
                } catch (DownloadException e) {
                    // a file that fails to download is left out of the import
                }
            }
            return paths;
        }

        @Override
        protected void onPostExecute(List<String> paths) {
            if (paths.isEmpty()) {
                UiUtils.showToast(activity, R.string.Download_failed_please_try_again);
                return;
            }
            Token token = new Token(166);
            Bundle bundle = new Bundle();
            bundle.putString("REQUEST_FROM", requestFrom);
            token.setBundle(bundle);
            token.setSpare(paths);
            BusHolder.getInstance().post(token);
            UiUtils.finishStackActivity(activity);
        }
    }
}
