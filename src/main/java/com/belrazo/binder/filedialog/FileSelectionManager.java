package com.belrazo.binder.filedialog;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.belrazo.binder.board.BinderController;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.board.PageNode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide state of a copy, move or save that goes through the binder and folder choosers:
 * what is taken from where (the repository, the source binder's session), and where it goes (the
 * target binder, opened as the source provider, and the folder chosen in it). The chooser runs the
 * operation when the user confirms the folder.
 */
public class FileSelectionManager {
    private static FileSelectionManager instance;

    /** The session of the binder the items come from. */
    private BinderSession repository;
    /** The binder the user came from; offered again as the current binder. */
    private BoardState previousTarget;
    /** The binder the items go to, and the session opened on it. */
    private BoardState targetFolder;
    private BinderSession sourceProvider;
    /** The folder of the target binder shown in the chooser; null is its root. */
    private PageNode currentParent;

    private List<PageItem> selectedPages;
    private List<PageGroupItem> selectedFiles;
    private List<PageGroupItem> selectedFolders;
    private List<PageItem> pendingPages;

    /** A snapshot saved to a file (its path) and its thumbnail (path), to be added as a file. */
    private String query;
    private String queryType;

    /** The live meet whose pages are saved. */
    private BinderController pageSource;

    public static synchronized FileSelectionManager getInstance() {
        if (instance == null) {
            instance = new FileSelectionManager();
        }
        return instance;
    }

    private FileSelectionManager() {
    }

    public BinderSession getRepository() {
        return repository;
    }

    public void setRepository(BinderSession repository) {
        this.repository = repository;
    }

    /**
     * The display name of the source binder, or "" without one.
     */
    public String getRepositoryName() {
        if (repository == null) {
            return "";
        }
        String name = repository.getDisplayName();
        return name == null ? "" : name;
    }

    public BoardState getPreviousTarget() {
        return previousTarget;
    }

    public void setPreviousTarget(BoardState previousTarget) {
        this.previousTarget = previousTarget;
    }

    public BoardState getTargetFolder() {
        return targetFolder;
    }

    public void setTargetFolder(BoardState targetFolder) {
        this.targetFolder = targetFolder;
    }

    public BinderSession getSourceProvider() {
        return sourceProvider;
    }

    public void setSourceProvider(BinderSession sourceProvider) {
        this.sourceProvider = sourceProvider;
    }

    public PageNode getCurrentParent() {
        return currentParent;
    }

    public void setCurrentParent(PageNode currentParent) {
        this.currentParent = currentParent;
    }

    public void setSelectedPages(List<PageItem> pages) {
        this.selectedPages = pages;
    }

    public void setSelectedFiles(List<PageGroupItem> files) {
        this.selectedFiles = files;
    }

    public void setSelectedFolders(List<PageGroupItem> folders) {
        this.selectedFolders = folders;
    }

    public void setPendingPages(List<PageItem> pages) {
        this.pendingPages = pages;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setQueryType(String queryType) {
        this.queryType = queryType;
    }

    public void setPageSource(BinderController pageSource) {
        this.pageSource = pageSource;
    }

    // ---- operations, run once the target folder is confirmed ---------------------------------

    /**
     * Copies the selected files to the chosen folder of the target binder.
     */
    public int attachSelectedFiles() {
        if (repository == null || isEmpty(selectedFiles)) {
            return 400;
        }
        return repository.addRecords(selectedFiles, currentParent, targetFolder);
    }

    /**
     * Moves the files picked for moving to the chosen folder of the target binder.
     */
    public int moveSelectedFiles() {
        if (repository == null || isEmpty(selectedFolders)) {
            return 400;
        }
        return repository.removeRecords(selectedFolders, currentParent, targetFolder);
    }

    /**
     * Moves the pages picked for moving to the chosen folder.
     */
    public int addSelectedPages() {
        if (repository == null || isEmpty(pendingPages)) {
            return 400;
        }
        return repository.addHandlesWithOptions(pendingPages, currentParent, targetFolder, false, false);
    }

    /**
     * Copies the selected pages to the chosen folder; the source keeps them.
     */
    public int moveSelectedPages() {
        if (repository == null || isEmpty(selectedPages)) {
            return 400;
        }
        return repository.addHandlesWithNote(selectedPages, currentParent, targetFolder, false, false, null);
    }

    /**
     * Saves the snapped page: a copy of it goes to the chosen folder.
     */
    public int copyPages() {
        return moveSelectedPages();
    }

    /**
     * Copies the chosen item, a file or a page, to the chosen folder.
     */
    public int copyItem() {
        if (!isEmpty(selectedFiles)) {
            return attachSelectedFiles();
        }
        return moveSelectedPages();
    }

    /**
     * Adds the snapped screen, saved as an image file, to the chosen folder of the target binder,
     * and returns the new file so the chooser can wait for it; null when there is nothing to add.
     */
    public PageGroupItem findFileByQuery() {
        if (sourceProvider == null || TextUtils.isEmpty(query) || !new File(query).exists()) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(query, bounds);
        return sourceProvider.createRecordAt(query, new File(query).getName(), bounds.outWidth, bounds.outHeight,
                queryType, currentParent);
    }

    /**
     * Drops desktop-share pages from what is to be saved: a shared screen is saved as a snapshot,
     * not as a page.
     */
    public void removeDesktopSharePages() {
        selectedPages = withoutDesktopShare(selectedPages);
        pendingPages = withoutDesktopShare(pendingPages);
    }

    public void reset() {
        repository = null;
        previousTarget = null;
        targetFolder = null;
        sourceProvider = null;
        currentParent = null;
        selectedPages = null;
        selectedFiles = null;
        selectedFolders = null;
        pendingPages = null;
        query = null;
        queryType = null;
        pageSource = null;
    }

    private static List<PageItem> withoutDesktopShare(List<PageItem> pages) {
        if (pages == null) {
            return null;
        }
        List<PageItem> kept = new ArrayList<PageItem>();
        for (PageItem page : pages) {
            if (page == null || page.getPageType() != BinderTypes.PageType.PAGE_TYPE_DESKTOPSHARE) {
                kept.add(page);
            }
        }
        return kept;
    }

    private static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }
}
