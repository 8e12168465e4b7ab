package com.belrazo.binder.board;

import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.BoardInfo.BoardInfoBuilder;
import com.belrazo.proto.BelrazoMessages.BoardPage;
import com.belrazo.proto.BelrazoMessages.BoardPage.BoardPageBuilder;
import com.belrazo.proto.BelrazoMessages.BoardPageGroup;
import com.belrazo.proto.BelrazoMessages.BoardPageGroup.BoardPageGroupBuilder;
import com.belrazo.proto.BelrazoMessages.BoardPageType;
import com.belrazo.proto.BelrazoMessages.HandleRef;
import com.belrazo.proto.BelrazoMessages.HandleRef.HandleRefBuilder;
import com.belrazo.proto.BelrazoMessages.UserBoard;
import com.belrazo.proto.BelrazoMessages.UserBoard.UserBoardBuilder;
import com.belrazo.proto.BelrazoMessages.UserInfo;
import com.belrazo.proto.BelrazoMessages.UserInfo.UserInfoBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds BoardInfo requests for file and page operations on boardId and hands them to the request
 * manager. pageGroupsById and pageGroupsByKey hold the cached file groups used by the listing and
 * create methods.
 */
public class BinderCache extends BinderSession {
    
    private static final Logger LOG3 = LoggerFactory.getLogger(BinderCache.class);

    private ConcurrentHashMap<String, PageGroupItem> pageGroupsById = new ConcurrentHashMap<String, PageGroupItem>();
    protected ConcurrentHashMap<String, PageGroupItem> pageGroupsByKey = new ConcurrentHashMap<String, PageGroupItem>();

    @Override
    public int importHandles(List items, List<PageItem> pageList,
            List<String> emailList, String sendData) {
        // 500 is the value these methods return for rejected input. With both lists empty there is
        // nothing to send.
        if ((items == null || items.size() == 0) && (pageList == null || pageList.size() == 0)) {
            LOG3.error("invalid folders/files/pages while get public url");

            return 500;
        }

        BoardInfoBuilder biBuilder = BoardInfo.newBuilder();

        biBuilder.setId(boardId);

        // The folder is taken from the first item only: a file's own folder, or a folder's parent.
        // When it is set, every item is nested under that one folder's page group, whatever folder
        // the other items are in.
        PageNode folder = null;
        if (items != null && !items.isEmpty()) {
            Object f = items.get(0);
            if (f instanceof PageGroupItem) {
                folder = ((PageGroupItem) f).getFolder();
            } else if (f instanceof PageNode) {
                folder = ((PageNode) f).getParent();
            }
        }

        List<PageItem> realPageList = new ArrayList<PageItem>();

        if (folder != null) {
            BoardPageGroupBuilder topPgBuilder = BoardPageGroup.newBuilder();
            topPgBuilder.setSequence(folder.getSequence());

            for (Object pn : items) {
                if (pn instanceof PageGroupItem) {
                    PageGroupItem fileItem = (PageGroupItem) pn;
                    if (fileItem.needsSync()) {
                        // collect all pages of the file
                        List<PageItem> pages = listHandlesFor((PageItem) fileItem);

                        if (pages != null && pages.size() > 0) {
                            realPageList.addAll(pages);
                        }
                    } else {
                        HandleRefBuilder handleBuilder2 = HandleRef.newBuilder();
                        if (fileItem.getSequence() > 0) {
                            handleBuilder2.setSequence(fileItem.getSequence());
                        }
                        handleBuilder2.setClientUuid(fileItem.getClientUuid());
                        topPgBuilder.addHandle(handleBuilder2.build());
                    }
                } else if (pn instanceof PageNode) {
                    BoardPageGroupBuilder pg2Builder = BoardPageGroup.newBuilder();
                    PageNode folder2 = (PageNode) pn;
                    if (folder2.getSequence() > 0) {
                        pg2Builder.setSequence(folder2.getSequence());
                    }
                    pg2Builder.setClientUuid(folder2.getClientUuid());
                    topPgBuilder.addPageGroup(pg2Builder.build());
                }
            }

            biBuilder.addPageGroup(buildParentChain(folder, topPgBuilder).build());
        } else if (items != null && !items.isEmpty()) {
            for (Object pn : items) {
                if (pn instanceof PageGroupItem) {
                    PageGroupItem fileItem = (PageGroupItem) pn;
                    if (fileItem.needsSync()) {
                        // collect all pages of the file
                        List<PageItem> pages = listHandlesFor((PageItem) fileItem);

                        if (pages != null && pages.size() > 0) {
                            realPageList.addAll(pages);
                        }
                    } else {
                        HandleRefBuilder handleBuilder = HandleRef.newBuilder();
                        if (fileItem.getSequence() > 0) {
                            handleBuilder.setSequence(fileItem.getSequence());
                        }
                        handleBuilder.setClientUuid(fileItem.getClientUuid());
                        biBuilder.addHandle(handleBuilder.build());
                    }
                } else if (pn instanceof PageNode) {
                    BoardPageGroupBuilder pgBuilder = BoardPageGroup.newBuilder();
                    PageNode folder2 = (PageNode) pn;
                    if (folder2.getSequence() > 0) {
                        pgBuilder.setSequence(folder2.getSequence());
                    }
                    pgBuilder.setClientUuid(folder2.getClientUuid());
                    biBuilder.addPageGroup(pgBuilder.build());
                }
            }
        }

        // Pages passed in explicitly come first, followed by the pages expanded from unsynced
        // files. Pages found in both lists are not merged.
        List<PageItem> realPageList2 = new ArrayList<PageItem>();
        if (pageList != null && !pageList.isEmpty()) {
            realPageList2.addAll(pageList);
        }

        realPageList2.addAll(realPageList);
        for (PageItem pageItem : realPageList2) {
            BoardPageBuilder pageBuilder = BoardPage.newBuilder();

            // A sequence of zero or less is left unset, so the page is identified by its client
            // uuid alone.
            if (pageItem.getPageSequence() > 0) {
                pageBuilder.setSequence(pageItem.getPageSequence());
            }

            pageBuilder.setClientUuid(pageItem.getPageUuid());

            biBuilder.addPage(pageBuilder.build());
        }

        int result = core.getRequestManager().emailViewToken(biBuilder.build(), emailList, sendData, this, "EMAILVIEWTOKEN");
        return result;
    }
    
    /**
     * Requests a view token for one file, placed under its folder chain when it has a folder.
     */
    @Override
    public int addRecord(PageGroupItem item) {
        if (item == null) {
            LOG3.error("invalid file while get file public url");

            return 500;
        }

        BoardInfoBuilder biBuilder = BoardInfo.newBuilder();

        biBuilder.setId(boardId);

        PageNode folder = item.getFolder();
        
        HandleRefBuilder handleBuilder = HandleRef.newBuilder();
        // The sequence is set even when it is zero, and no client uuid is sent.
        handleBuilder.setSequence(item.getSequence());
        if (folder != null) {
            BoardPageGroupBuilder topPgBuilder = BoardPageGroup.newBuilder();
            topPgBuilder.setSequence(folder.getSequence());

            topPgBuilder.addHandle(handleBuilder.build());

            biBuilder.addPageGroup(buildParentChain(folder, topPgBuilder).build());
        } else {
            biBuilder.addHandle(handleBuilder.build());
        }

        int result = core.getRequestManager().createViewToken(biBuilder.build(), this, "CREATEFILEFOLDERVIEWTOKEN");
        return result;
    }

    /**
     * Syncs the files that still need it. userData goes to syncFiles unchanged; callers pass a map
     * whose "type" names the operation to carry out after the sync.
     */
    public int shareFiles(List<PageGroupItem> files, Object userData) {
        if (files == null || files.size() == 0) {
            return 500;
        }

        BoardInfoBuilder biBuilder = BoardInfo.newBuilder();

        biBuilder.setId(boardId);

        // Only files that still need syncing are sent; the rest are skipped. A list with none of
        // them gives a request with no handles or pages.
        for (PageGroupItem fileItem : files) {
            if (fileItem.needsSync()) {
                HandleRefBuilder handleBuilder2 = HandleRef.newBuilder();
                handleBuilder2.setClientUuid(fileItem.getClientUuid());
                biBuilder.addHandle(handleBuilder2.build());

                BoardPageBuilder pageBuilder = BoardPage.newBuilder();
                pageBuilder.setSequence(fileItem.getPageSequence());
                if (fileItem.getFileCache() != null && fileItem.getFileCache().hasSourceRef()) {
                    handleBuilder2.setSourceRef(fileItem.getFileCache().getSourceRef());
                }
                if (StringUtils.isNotEmpty(fileItem.getPageUuid())) {
                    pageBuilder.setClientUuid(fileItem.getPageUuid());
                }
                
                // Links the page to its file through the file's client uuid.
                pageBuilder.setPageGroupUuid(fileItem.getClientUuid());
                biBuilder.addPage(pageBuilder.build());
            }
        }
        int result = core.getRequestManager().syncFiles(biBuilder.build(), this, userData);

        return result;
    }

    /**
     * Copies files from this board to folder on board, on a new board named boardName, or within
     * this board. Returns 500 for an empty list; otherwise it returns the request manager's
     * result.
     */
    public int copyFilesTo(List<PageGroupItem> fileItems, PageNode folder, BoardState board,
            String boardName, boolean needDelete, boolean copyShare, boolean screen) {
        if (fileItems == null || fileItems.size() == 0) {
            LOG3.error("empty file list when copy files");

            return 500;
        }

        List<PageGroupItem> fileItems2 = new ArrayList<PageGroupItem>();

        PageGroupItem f = fileItems.get(0);

        PageNode folder2 = f.getFolder();

        List<PageGroupItem> oldNoteFiles = new ArrayList<PageGroupItem>();

        // Files that need syncing are set aside. Every other file is kept only if it sits in the
        // same folder as the first file, compared by sequence, or if both are at the root. Files
        // from any other folder are left out of the request.
        for (PageGroupItem f2 : fileItems) {
            if (f2.needsSync()) {
                oldNoteFiles.add(f2);
            } else {
                PageNode folder3 = f2.getFolder();
                if (folder2 == null) {
                    if (folder3 == null) {
                        fileItems2.add(f2);
                    }
                } else {
                    if (folder2.getSequence() == folder3.getSequence()) {
                        fileItems2.add(f2);
                    }
                }
            }
        }

        if (copyShare) {
            // With copyShare and screen both set, unsynced files are synced first. shareFiles gets
            // the whole copy description as its user data, and this method returns at once, so
            // nothing is copied in this call.
            if (oldNoteFiles.size() > 0 && screen) {
                Map<String, Object> param = new HashMap<>();

                param.put("type", "COPYFILES");
                param.put("old_files", oldNoteFiles);
                param.put("valid_files", fileItems2);

                if (folder != null) {
                    param.put("to_folder", folder);
                }

                if (board != null) {
                    param.put("to_board", board);
                }

                if (StringUtils.isNotEmpty(boardName)) {
                    param.put("to_newboard", boardName);
                }

                if (needDelete) {
                    param.put("delete", true);
                } else {
                    param.put("delete", false);
                }

                return shareFiles(oldNoteFiles, param);
            }
        } else {
            if (oldNoteFiles.size() > 0) {
                // Without copyShare, unsynced files are copied as ordinary handles.
                fileItems2.addAll(oldNoteFiles);
            }
        }

        UserInfoBuilder uiBuilder = UserInfo.newBuilder();
        UserBoardBuilder ubBuilder = UserBoard.newBuilder();
        BoardInfoBuilder biBuilder = BoardInfo.newBuilder();

        biBuilder.setId(boardId);

        PageNode folder3 = f.getFolder();
        
        if (folder3 != null) {
            BoardPageGroupBuilder topPgBuilder = BoardPageGroup.newBuilder();
            topPgBuilder.setSequence(folder3.getSequence());

            for (PageGroupItem fc : fileItems2) {
                HandleRefBuilder handleBuilder = HandleRef.newBuilder();
                if  (fc.getSequence() > 0) {
                    handleBuilder.setSequence(fc.getSequence());
                }
                handleBuilder.setClientUuid(fc.getClientUuid());

                topPgBuilder.addHandle(handleBuilder.build());
            }

            biBuilder.addPageGroup(buildParentChain(folder2, topPgBuilder).build());
        } else {
            for (PageGroupItem fc : fileItems2) {
                HandleRefBuilder handleBuilder = HandleRef.newBuilder();
                if  (fc.getSequence() > 0) {
                    handleBuilder.setSequence(fc.getSequence());
                }
                handleBuilder.setClientUuid(fc.getClientUuid());
                biBuilder.addHandle(handleBuilder.build());
            }

            // Pages of unsynced files are attached only on the root branch and only when screen is
            // false. A page with neither a uuid nor a sequence is skipped, since nothing would
            // identify it.
            if (!screen) {
                for (PageGroupItem fileItem2 : oldNoteFiles) {
                    if (fileItem2.needsSync() && fileItem2.getFileCache() != null) {
                        String pageName = fileItem2.getPageUuid();
                        long pageId = fileItem2.getPageSequence();

                        if (StringUtils.isEmpty(pageName) && pageId == 0) {
                            continue;
                        }
                        
                        BoardPageBuilder pageBuilder = BoardPage.newBuilder();
                        if (StringUtils.isNotEmpty(pageName)) {
                            pageBuilder.setClientUuid(pageName);
                        }

                        if (pageId > 0) {
                            pageBuilder.setSequence(pageId);
                        }

                        biBuilder.addPage(pageBuilder.build());
                    }
                }
            }
        }

        ubBuilder.setBoard(biBuilder.build());
        uiBuilder.addBoard(ubBuilder.build());

        BoardInfoBuilder biBuilder2 = BoardInfo.newBuilder();
        
        // The destination is the given board if there is one. Otherwise it is a new board named
        // boardName with a fresh random client uuid, and otherwise the current board.
        if (board != null) {
            biBuilder2.setId(board.getBoardId());
        } else  {
            if (StringUtils.isNotEmpty(boardName)) {
                biBuilder2.setClientUuid(UUID.randomUUID().toString());
                biBuilder2.setName(boardName);
                
                // New boards are created with the flag cleared.
                biBuilder2.setFlag(false);
            } else {
                biBuilder2.setId(boardId);
            }
        }

        if (folder != null) {
            BoardPageGroupBuilder topPgBuilder = BoardPageGroup.newBuilder();
            topPgBuilder.setSequence(folder.getSequence());
            biBuilder2.addPageGroup(buildParentChain(folder, topPgBuilder).build());
        }

        // With needDelete, the copied files go into the user data so the deletion that follows has
        // them.
        if (needDelete) {
            Map<String, Object> param = new HashMap<>();

            param.put("type", "COPYTHENDELETE");
            param.put("files", fileItems2);

            return core.getRequestManager().copyFiles(biBuilder2.build(), uiBuilder.build(), this, param);
        } else {
            return core.getRequestManager().copyFiles(biBuilder2.build(), uiBuilder.build(), this, "COPYFILE");
        }
    }

    @Override
    public int addRecords(List<PageGroupItem> items, PageNode folder, BoardState board) {
        // Copies without deleting; screen comes from shouldSyncFiles().
        return copyFilesTo(items, folder, board, null, false, true, shouldSyncFiles());
    }

    public int renameFileWithSync(PageGroupItem item, String fileName, boolean needSync) {
        if (item == null || StringUtils.isEmpty(fileName)) {
            LOG3.error("invalid file or empty file name");

            return 500;
        }

        // A file that still needs syncing is synced first, and the new name travels in the user
        // data map. No update request is sent in this call.
        if (needSync && item.needsSync()) {
            List<PageGroupItem> files = new ArrayList<>();
            files.add(item);

            Map<String, Object> param = new HashMap<>();

            param.put("type", "SYNCFILEBEFOREUPDATE");
            param.put("old_files", files);
            param.put("new_name", fileName);

            return shareFiles(files, param);
        }

        BoardInfoBuilder biBuilder = BoardInfo.newBuilder();

        biBuilder.setId(boardId);

        HandleRefBuilder handleBuilder = HandleRef.newBuilder();

        if (item.getSequence() > 0) {
            handleBuilder.setSequence(item.getSequence());
        }
        handleBuilder.setClientUuid(item.getClientUuid());
        handleBuilder.setName(fileName);
        PageNode folder = item.getFolder();

        if (folder != null) {
            BoardPageGroupBuilder pgBuilder = BoardPageGroup.newBuilder();
            pgBuilder.setSequence(folder.getSequence());
            pgBuilder.addHandle(handleBuilder.build());
            biBuilder.addPageGroup(buildParentChain(folder, pgBuilder).build());
        } else {
            biBuilder.addHandle(handleBuilder.build());
        }

        Map<String, Object> param = new HashMap<>();
        param.put("type", "UPDATEFILE");
        param.put("object", item);

        return core.getRequestManager().updateFile(biBuilder.build(), this, param);
    }
    
    @Override
    public int renameRecord(PageGroupItem item, String fileName) {
        // Always asks for a sync before renaming.
        return renameFileWithSync(item, fileName, true);
    }

    public int updateFileFlag(PageGroupItem item, boolean canSearch, boolean needSync) {
        if (item == null) {
            LOG3.error("invalid file or empty file name");

            return 500;
        }

        // A file that still needs syncing is synced first, and the new flag travels in the user
        // data map. No update request is sent in this call.
        if (needSync && item.needsSync()) {
            List<PageGroupItem> files = new ArrayList<>();
            files.add(item);

            Map<String, Object> param = new HashMap<>();

            param.put("type", "SYNCFILEBEFOREUPDATE");
            param.put("old_files", files);
            param.put("new_flag", canSearch);

            return shareFiles(files, param);
        }

        BoardInfoBuilder biBuilder = BoardInfo.newBuilder();

        biBuilder.setId(boardId);

        HandleRefBuilder handleBuilder = HandleRef.newBuilder();

        if (item.getSequence() > 0) {
            handleBuilder.setSequence(item.getSequence());
        }
        handleBuilder.setClientUuid(item.getClientUuid());
        handleBuilder.setFlag(canSearch);
        PageNode folder = item.getFolder();

        if (folder != null) {
            BoardPageGroupBuilder pgBuilder = BoardPageGroup.newBuilder();
            pgBuilder.setSequence(folder.getSequence());
            pgBuilder.addHandle(handleBuilder.build());
            biBuilder.addPageGroup(buildParentChain(folder, pgBuilder).build());
        } else {
            biBuilder.addHandle(handleBuilder.build());
        }

        Map<String, Object> param = new HashMap<>();
        param.put("type", "UPDATEFILE");
        param.put("object", item);
        return core.getRequestManager().updateFile(biBuilder.build(), this, param);
    }

    public int deleteFiles(List<PageGroupItem> files, boolean alsoDeletePages) {
        if (files == null || files.size() == 0) {
            LOG3.error("empty file list when delete files");

            return 500;
        }

        List<PageGroupItem> fileItems2 = new ArrayList<PageGroupItem>();

        PageGroupItem f = files.get(0);

        PageNode folder2 = f.getFolder();

        List<PageGroupItem> oldNoteFiles = new ArrayList<PageGroupItem>();

        for (PageGroupItem f2 : files) {
            if (f2.needsSync()) {
                oldNoteFiles.add(f2);
            } else {
                PageNode folder3 = f2.getFolder();
                if (folder2 == null) {
                    if (folder3 == null) {
                        fileItems2.add(f2);
                    }
                } else {
                    if (folder2.getSequence() == folder3.getSequence()) {
                        fileItems2.add(f2);
                    }
                }
            }
        }

        // Pages of unsynced files are handed to addHandles before the delete request is built.
        // Those files themselves never get a handle in the request below.
        if (oldNoteFiles.size() > 0) {
            List<PageItem> _pagelist = new ArrayList<>();
            for (PageGroupItem f3 : oldNoteFiles) {
                List<PageItem> pages = listHandlesFor((PageItem) f3);

                if (pages != null && pages.size() > 0) {
                    _pagelist.addAll(pages);
                }
            }
            addHandles(_pagelist);
        }

        BoardInfoBuilder biBuilder = BoardInfo.newBuilder();

        biBuilder.setId(boardId);

        PageNode folder3 = f.getFolder();
        
        if (folder3 != null) {
            BoardPageGroupBuilder topPgBuilder = BoardPageGroup.newBuilder();
            topPgBuilder.setSequence(folder3.getSequence());

            for (PageGroupItem fc : fileItems2) {
                HandleRefBuilder handleBuilder = HandleRef.newBuilder();
                // Here the handle carries only the sequence, set even when it is zero, and no
                // client uuid.
                handleBuilder.setSequence(fc.getSequence());
                topPgBuilder.addHandle(handleBuilder.build());
            }

            biBuilder.addPageGroup(buildParentChain(folder2, topPgBuilder).build());
        } else {
            for (PageGroupItem fc : fileItems2) {
                HandleRefBuilder handleBuilder = HandleRef.newBuilder();
                handleBuilder.setSequence(fc.getSequence());
                biBuilder.addHandle(handleBuilder.build());
            }
        }

        // alsoDeletePages only chooses which request is sent; both take the same board
        // description.
        if (!alsoDeletePages) {
            return core.getRequestManager().deleteFiles(biBuilder.build());
        } else {
            return core.getRequestManager().deleteFilesAndPages(biBuilder.build());
        }
    }

    @Override
    public int countRecords(List<PageGroupItem> items) {
        // Deletes the files together with their pages.
        return deleteFiles(items, true);

    }
    
    @Override
    public int removeRecords(List<PageGroupItem> items, PageNode folder, BoardState board) {
        // With a target board, the move is a copy that deletes the source (needDelete true), with
        // screen forced on. Without one, the files move within this board.
        if (board != null) {
            return this.copyFilesTo(items, folder, board, null, true, true, true);
        } else {
            return moveFilesInBinder(items, folder, true);
        }
    }

    /**
     * Uses the same split of files as copyFilesTo, but the destination is always this board.
     */
    private int moveFilesInBinder(List<PageGroupItem> fileItems, PageNode folder, boolean copyShare) {
        if (fileItems == null || fileItems.size() == 0){
            LOG3.error("empty file list when move files");

            return 500;
        }

        List<PageGroupItem> fileItems2 = new ArrayList<PageGroupItem>();

        PageGroupItem f = fileItems.get(0);

        PageNode folder2 = f.getFolder();

        List<PageGroupItem> oldNoteFiles = new ArrayList<PageGroupItem>();

        for (PageGroupItem f2 : fileItems) {
            if (f2.needsSync()) {
                oldNoteFiles.add(f2);
            } else {
                PageNode folder3 = f2.getFolder();
                if (folder2 == null) {
                    if (folder3 == null) {
                        fileItems2.add(f2);
                    }
                } else {
                    if (folder2.getSequence() == folder3.getSequence()) {
                        fileItems2.add(f2);
                    }
                }
            }
        }

        // With copyShare, unsynced files are synced first, as in copyFilesTo. Without it they are
        // sent as plain handles with the rest.
        if (copyShare) {
            if (oldNoteFiles.size() > 0) {
                Map<String, Object> param = new HashMap<>();

                param.put("type", "MOVEFILESINBINDER");
                param.put("old_files", oldNoteFiles);
                param.put("valid_files", fileItems2);

                if (folder != null) {
                    param.put("to_folder", folder);
                }

                return shareFiles(oldNoteFiles, param);
            }
        } else {
            if (oldNoteFiles.size() > 0) {
                fileItems2.addAll(oldNoteFiles);
            }
        }

        UserInfoBuilder uiBuilder = UserInfo.newBuilder();
        UserBoardBuilder ubBuilder = UserBoard.newBuilder();
        BoardInfoBuilder biBuilder = BoardInfo.newBuilder();
        biBuilder.setId(boardId);

        PageNode folder3 = f.getFolder();
        
        if (folder3 != null) {
            BoardPageGroupBuilder topPgBuilder = BoardPageGroup.newBuilder();
            topPgBuilder.setSequence(folder3.getSequence());

            for (PageGroupItem fc : fileItems2) {
                HandleRefBuilder handleBuilder = HandleRef.newBuilder();
                if  (fc.getSequence() > 0) {
                    handleBuilder.setSequence(fc.getSequence());
                }
                handleBuilder.setClientUuid(fc.getClientUuid());

                topPgBuilder.addHandle(handleBuilder.build());
            }

            biBuilder.addPageGroup(buildParentChain(folder2, topPgBuilder).build());
        } else {
            for (PageGroupItem fc : fileItems2) {
                HandleRefBuilder handleBuilder = HandleRef.newBuilder();
                if  (fc.getSequence() > 0) {
                    handleBuilder.setSequence(fc.getSequence());
                }
                handleBuilder.setClientUuid(fc.getClientUuid());

                biBuilder.addHandle(handleBuilder.build());
            }
        }

        ubBuilder.setBoard(biBuilder.build());
        uiBuilder.addBoard(ubBuilder.build());

        BoardInfoBuilder biBuilder2 = BoardInfo.newBuilder();

        biBuilder2.setId(boardId);

        if (folder != null) {
            BoardPageGroupBuilder topPgBuilder = BoardPageGroup.newBuilder();
            topPgBuilder.setSequence(folder.getSequence());
            biBuilder2.addPageGroup(buildParentChain(folder, topPgBuilder).build());
        }

        return core.getRequestManager().moveFiles(biBuilder2.build(), uiBuilder.build(), this, "MOVEFILE");
    }

    @Override
    public List<PageItem> listHandlesIn(PageNode folder) {
        List<PageItem> result = new ArrayList<PageItem>();

        if (folder == null) {
            List<PageGroupItem> rootFiles = new ArrayList<PageGroupItem>();

            for (PageGroupItem pc : pageGroupsById.values()) {
                if (pc.getFolder() == null) {
                    rootFiles.add(pc);
                }
            }

            // Every entry of pageGroupsByKey is listed at the root whatever its folder, and these
            // entries appear only in the root listing.
            for (PageGroupItem pgc : pageGroupsByKey.values()) {
                rootFiles.add(pgc);
            }
            
            // The root listing sorts with ItemDateIdComparator, while the folder listing sorts
            // with ItemDateSeqComparator.
            Collections.sort(rootFiles, new ItemDateIdComparator(this));

            for (PageGroupItem fc : rootFiles) {
                List<PageItem> pages = listHandlesFor((PageItem) fc);

                // A file with no pages is listed as itself; otherwise its pages are listed in its
                // place.
                if (pages == null || pages.size() == 0) {
                    result.add(fc);
                } else {
                    result.addAll(pages);
                }
            }
        } else {
            List<PageGroupItem> rootFiles = new ArrayList<PageGroupItem>();

            for (PageGroupItem pc : pageGroupsById.values()) {
                // Folders are matched by client uuid, so a cached file's folder must have a
                // non-null uuid.
                if (pc.getFolder() != null && pc.getFolder().getClientUuid().equals(folder.getClientUuid())) {
                    rootFiles.add(pc);
                }
            }

            Collections.sort(rootFiles, new ItemDateSeqComparator(this));

            for (PageGroupItem fc : rootFiles) {
                List<PageItem> pages = listHandlesFor((PageItem) fc);

                if (pages == null || pages.size() == 0) {
                    result.add(fc);
                } else {
                    result.addAll(pages);
                }
            }
        }
        return result;
    }

    /**
     * Creates a whiteboard file with one page. Returns null when there is no board or core, or
     * when creation fails.
     */
    @Override
    public PageGroupItem createRecord(PageNode folder, int width, int height, String fileName) {
        PageGroupItem result = null;

        if (boardId == null || core == null) {
            return result;
        }

        // A zero in either dimension replaces both, so 500 x 0 becomes 768 x 1024.
        if (width == 0 || height == 0) {
            width = 768;
            height = 1024;
        }

        BoardInfoBuilder biBuilder = BoardInfo.newBuilder();

        biBuilder.setId(boardId);

        String imgRef = UUID.randomUUID().toString();

        String groupKey = addPageGroupRequest(biBuilder, fileName, null, folder);

        BoardPageBuilder pageBuilder = BoardPage.newBuilder();

        pageBuilder.setClientUuid(imgRef);
        pageBuilder.setType(BoardPageType.PAGE_TYPE_WHITEBOARD);

        pageBuilder.setWidth(width);
        pageBuilder.setHeight(height);
        
        // Created and updated times come from one reading, so they start out equal.
        final long now = System.currentTimeMillis();
        
        pageBuilder.setCreatedTime(now);
        pageBuilder.setUpdatedTime(now);
        pageBuilder.setPageGroupUuid(groupKey);
        
        if (StringUtils.isNotEmpty(fileName)) {
            pageBuilder.setName(fileName);
        }
        BoardPage page = pageBuilder.build();

        biBuilder.addPage(page);

        int r = core.getRequestManager().createFile(biBuilder.build());
        // 10000 is the success code
        if (r == 10000) {
            // The new group is looked up by the key addPageGroupRequest returned, so it has to be
            // in pageGroupsById by the time createFile reports success. If it is not, this logs
            // and the method returns null even though the request succeeded.
            result = pageGroupsById.get(groupKey);
            if (result == null) {
                LOG3.error("page group not created");
            } else {
                result.addPage(page, boardId);
            }
        } else {
            LOG3.error("create file failed, result=" + r);
        }

        return result;
    }
    
    /**
     * Creates a file with one URL page and no size. Returns null for a missing board or core, an
     * empty url, or a failed request.
     */
    @Override
    public PageGroupItem createRecordFor(String url, PageNode folder, String fileName) {
        PageGroupItem result = null;

        if (boardId == null || core == null || StringUtils.isEmpty(url)) {
            return result;
        }

        BoardInfoBuilder biBuilder = BoardInfo.newBuilder();

        biBuilder.setId(boardId);

        String imgRef = UUID.randomUUID().toString();

        String pgKey = addPageGroupRequest(biBuilder, fileName, null, folder);

        BoardPageBuilder pageBuilder = BoardPage.newBuilder();

        pageBuilder.setClientUuid(imgRef);
        pageBuilder.setType(BoardPageType.PAGE_TYPE_URL);
        pageBuilder.setUrl(url);
        
        pageBuilder.setPageGroupUuid(pgKey);
          
        if (StringUtils.isNotEmpty(fileName)) {
            pageBuilder.setName(fileName);
        }
        
        final long now = System.currentTimeMillis();
        pageBuilder.setCreatedTime(now);
        pageBuilder.setUpdatedTime(now);
        
        BoardPage page = pageBuilder.build();

        biBuilder.addPage(page);

        int r = core.getRequestManager().createFile(biBuilder.build());
        if (r == 10000) {
            result = pageGroupsById.get(pgKey);
            if (result == null) {
                LOG3.error("page group not created");
            } else {
                result.addPage(page, boardId);
            }
        } else {
            LOG3.error("create file failed, result=" + r);
        }

        return result;
    }

}
