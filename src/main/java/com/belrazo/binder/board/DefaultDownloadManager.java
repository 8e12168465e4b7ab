package com.belrazo.binder.board;

import com.belrazo.binder.BinderManager;
import com.belrazo.binder.ServerConfig;
import com.belrazo.binder.util.CryptoUtils;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.BelrazoMessages.AgentRequest;
import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.ContactsInfo;
import com.belrazo.proto.BelrazoMessages.FileInfo;
import com.belrazo.proto.BelrazoMessages.CachedObject;
import com.belrazo.proto.BelrazoMessages.OfflineRequest;
import com.belrazo.proto.BelrazoMessages.OsType;
import com.belrazo.proto.BelrazoMessages.Response;
import com.belrazo.proto.BelrazoMessages.ResponseCode;
import com.belrazo.proto.BelrazoMessages.UserAgent;
import com.belrazo.proto.BelrazoMessages.UserInfo;

import java.io.UnsupportedEncodingException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultDownloadManager extends AbstractDownloadManager
{

    private static final Logger log = LoggerFactory.getLogger(DefaultDownloadManager.class);
    private BinderManager client;
    private DownloadListener listener;
    private ConcurrentHashMap<Long, FolderEntry> tasksById;
    private Map<String, String> signingKeys;

    public DefaultDownloadManager(BinderManager client)
    {
        super(client);
        this.client = null;
        listener = null;
        tasksById = new ConcurrentHashMap<>();
        // Keys stay null until setListener runs, so setAuthKey, clearAuthKey, signing and
        // buildMeetLink all need setListener called first.
        signingKeys = null;
        this.client = client;
    }

    /**
     * Routes a response by the object attached when the request was sent: a folder entry, a file
     * entry or the import tag. A failure reports the error code when one is present, otherwise the
     * status number. Any other target is ignored, and so is every response when no listener is
     * set.
     */
    @Override
    public void onResponse(Response response, OfflineRequest request, Object target)
    {
        if (target instanceof FolderEntry)
        {
            if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS)
            {
                applyResponseToItem(response, (FolderEntry)target);
            } else
            if (response.hasErrorCode())
            {
                if (listener != null)
                {
                    listener.onFailure(response.getErrorCode().getNumber(), response.getMessage());
                    return;
                }
            } else
            if (listener != null)
            {
                listener.onFailure(response.getStatus().getNumber(), response.getMessage());
                return;
            }
        } else
        if (target instanceof FileEntry)
        {
            if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS)
            {
                applyResponseToFile(response, (FileEntry)target);
            } else
            if (response.hasErrorCode())
            {
                if (listener != null)
                {
                    listener.onFailure(response.getErrorCode().getNumber(), response.getMessage());
                    return;
                }
            } else
            if (listener != null)
            {
                listener.onFailure(response.getStatus().getNumber(), response.getMessage());
                return;
            }
        } else
        if ((target instanceof String) && ((String)target).equals("IMPORTENTRY"))
        {
            if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS)
            {
                if (listener != null)
                {
                    listener.onImportSuccess();
                    return;
                }
            } else
            if (response.hasErrorCode())
            {
                if (listener != null)
                {
                    listener.onImportFailure(response.getErrorCode().getNumber(), response.getMessage());
                    return;
                }
            } else
            if (listener != null)
            {
                listener.onImportFailure(response.getStatus().getNumber(), response.getMessage());
                return;
            }
        }
    }

    @Override
    public void onKeyedSuccess(Object obj, String s, String s1, OfflineRequest offlinerequest, Response response)
    {
    }

    @Override
    public void onTransferFailed(Object obj, String s, OfflineRequest offlinerequest, Response response)
    {
    }

    private void applyResponseToFile(Response response, FileEntry item)
    {
        // The entry is reloaded under its own agent id before the listener sees it.
        item.load(response.getAgentRequest(), item.getAgentId(), true);
        if (listener != null)
        {
            listener.onUploaded(item);
        }
    }

    private void applyResponseToItem(Response response, FolderEntry item)
    {
        item.load(response.getAgentRequest());
        if (listener != null)
        {
            listener.onFileUploaded(item);
        }
    }

    @Override
    public void onProgress(Object obj, String s, long l, long l1)
    {
        // Preview transfers are told apart from downloads only by the request path containing
        // "/preview?".
        if (obj instanceof FileEntry)
        {
            FileEntry fileentry = (FileEntry)obj;
            if (!s.contains("/preview?"))
            {
                if (listener != null)
                {
                    listener.onDownloadProgress(fileentry, l, l1);
                }
            } else
            if (listener != null)
            {
                listener.onPreviewProgress(fileentry, l, l1);
            }
        }
    }

    /**
     * The third argument is stored as the alternate name for downloads, or as the preview path
     * when the path contains "/preview?". The matching listener call follows the store.
     */
    @Override
    public void onFetched(Object obj, String s, String s1)
    {
        if (obj instanceof FileEntry)
        {
            FileEntry fileentry = (FileEntry)obj;
            if (!s.contains("/preview?"))
            {
                fileentry.setAlternateName(s1);
                if (listener != null)
                {
                    listener.onFileRenamed(fileentry);
                }
            } else
            {
                fileentry.setDisplayName(s1);
                if (listener != null)
                {
                    listener.onFileDescribed(fileentry);
                }
            }
        }
    }

    /**
     * Sends through the presence manager. When the file's agent has a key and signing succeeds,
     * the timestamp and the URL-encoded signature are added as query parameters. If there is no
     * key, signing fails or encoding fails, the request goes out unsigned.
     */
    @Override
    public String buildMeetLink(String s, String s1, Object obj)
    {
        if (obj instanceof FileEntry)
        {
            FileEntry fileentry = (FileEntry)obj;
            if (!StringUtils.isEmpty(signingKeys.get(fileentry.getAgentId())))
            {
                AgentRequest.Builder builder = AgentRequest.newBuilder();
                builder.setAgentId(fileentry.getAgentId());
                builder.setPath(fileentry.getPath());
                // The action name chosen here is part of the signed text, so it has to match the
                // action used for this path.
                signRequest(builder, s1.contains("/preview") ? "AGENT_REQUEST_PREVIEW_FILE" : "AGENT_REQUEST_DOWNLOAD_FILE");
                if (builder.hasSignature())
                {
                    // Signed requests carry their timestamp and signature as query parameters
                    try
                    {
                        String s2 = StringUtils.encodeUrl(builder.getSignature(), "utf-8");
                        // Parameters are appended with "&", so s1 must already hold a query
                        // string.
                        String s3 = s1 + "&Timestamp=" + builder.getTimestamp() + "&Authorization=" + s2;
                        return client.getPresenceManager().sendForm(s, s3, this, obj);
                    }
                    catch (UnsupportedEncodingException unsupportedencodingexception)
                    {
                        log.error("encode url failed" + unsupportedencodingexception.getMessage());
                    }
                }
            }
        }
        return client.getPresenceManager().sendForm(s, s1, this, obj);
    }

    /**
     * This manager holds no boards, binders or meets, so every lookup returns null.
     */
    @Override
    public FileInfo findBoard(long l)
    {
        return null;
    }

    @Override
    public FileInfo findBinder(long l)
    {
        return null;
    }

    @Override
    public FileInfo findMeet(long l, long l1)
    {
        return null;
    }

    @Override
    public FileInfo findMeetByName(String s)
    {
        return null;
    }

    @Override
    public PageGroupItem findMeetItem(long l)
    {
        return null;
    }

    /**
     * Also sets up state: it clears the meet provider, makes this object the picture path
     * resolver, replaces the key map and loads the folder entries. Calling it again drops every
     * stored key. A null listener keeps the earlier wrapped listener.
     */
    @Override
    public void setListener(DownloadListener listener1)
    {
        super.attach((MeetProvider) null);
        meetProvider = this;
        if (listener1 != null)
        {
            // The wrapper lets cleanup detach the caller's listener while this field stays set.
            listener = new ListenerWrapper(listener1);
        }
        signingKeys = new HashMap<>();
        loadTasks();
    }

    /**
     * Adds one entry per agent that is neither removed nor a cloud device, keyed by agent id. A
     * repeated id replaces the earlier entry.
     */
    private void loadTasks()
    {
        if (queue != null && queue.getAgentInfo() != null)
        {
            for (UserAgent useragent : queue.getAgentInfo().getUserAgentsList())
            {
                if (!useragent.getRemoved() && useragent.getDevice().getOsType() != OsType.OS_TYPE_CLOUD)
                {
                    FolderEntry folderentry = new FolderEntry(client);
                    folderentry.setUrlResolver(this);
                    folderentry.setItem(useragent);
                    tasksById.put(Long.valueOf(useragent.getId()), folderentry);
                }
            }

        }
    }

    @Override
    public void cleanup()
    {
        client.getPresenceManager().unregister(this);
        if (listener != null)
        {
            ((ListenerWrapper)listener).setListener(null);
        }
    }

    /**
     * An unknown agent is added only when it is live and not a cloud device. A known agent is
     * first given the new data, then either reported and dropped from the map if removed, or
     * reported as updated.
     */
    @Override
    public void onBoardUpdated(String s, CachedObject board)
    {
        for (UserAgent useragent : board.getAgentInfo().getUserAgentsList())
        {
            long l = useragent.getId();
            FolderEntry folderentry = tasksById.get(Long.valueOf(l));
            if (folderentry == null)
            {
                if (!useragent.getRemoved() && useragent.getDevice().getOsType() != OsType.OS_TYPE_CLOUD)
                {
                    FolderEntry folderentry1 = new FolderEntry(client);
                    folderentry1.setUrlResolver(this);
                    folderentry1.setItem(useragent);
                    tasksById.put(Long.valueOf(l), folderentry1);
                    if (listener != null)
                    {
                        listener.onItemAdded(folderentry1);
                    }
                }
                continue;
            }
            folderentry.setItem(useragent);
            if (useragent.getRemoved())
            {
                if (listener != null)
                {
                    listener.onItemRemoved(folderentry);
                }
                tasksById.remove(Long.valueOf(l));
            } else
            if (listener != null)
            {
                listener.onItemUpdated(folderentry);
            }
        }
        // Each contact whose agent id matches an entry id sends an update notice for that entry. A
        // count of zero skips the scan.
        ContactsInfo contactsinfo = board.getContacts();
        if (contactsinfo != null && contactsinfo.getCount() > 0)
        {
            for (UserInfo userinfo : contactsinfo.getUsersList())
            {
                String s1 = userinfo.getAgentId();
                for (FolderEntry folderentry2 : tasksById.values())
                {
                    if (s1.equals(folderentry2.getId()) && listener != null)
                    {
                        listener.onItemUpdated(folderentry2);
                    }
                }
            }
        }
    }

    @Override
    public String getDownloadUrl()
    {
        return ServerConfig.serverUrl + "/download/desktopapp";
    }

    @Override
    public List<FolderEntry> getItems()
    {
        // A sorted copy, so later map changes do not alter the returned list.
        List<FolderEntry> arraylist = new ArrayList<>();
        for (Long id : tasksById.keySet())
        {
            arraylist.add(tasksById.get(id));
        }

        Collections.sort(arraylist, new FolderComparator());
        return arraylist;
    }

    /**
     * Returns 400 without sending when the folder or its id is missing. Otherwise returns what the
     * feed manager returns. The folder id is used as the agent id.
     */
    @Override
    public int listSubFolder(FolderEntry folderentry)
    {
        int i;
        if (folderentry != null && folderentry.getId() != null)
        {
            AgentRequest.Builder builder = AgentRequest.newBuilder();
            builder.setAgentId(folderentry.getId());
            signRequest(builder, "AGENT_REQUEST_LIST_FOLDER");
            i = client.getFeedManager().sendRequest(builder.build(), this, folderentry);
        } else
        {
            i = 400;
        }
        return i;
    }

    /**
     * Returns 400 without sending when the file or its agent id is missing. The path is optional
     * and is left out of the request when null.
     */
    @Override
    public int listFolder(FileEntry fileentry)
    {
        int i;
        if (fileentry != null && fileentry.getAgentId() != null)
        {
            AgentRequest.Builder builder = AgentRequest.newBuilder();
            builder.setAgentId(fileentry.getAgentId());
            if (fileentry.getPath() != null)
            {
                builder.setPath(fileentry.getPath());
            }
            signRequest(builder, "AGENT_REQUEST_LIST_FOLDER");
            i = client.getFeedManager().sendRequest(builder.build(), this, fileentry);
        } else
        {
            i = 400;
        }
        return i;
    }

    @Override
    public int uploadResource(FileEntry fileentry, BoardState boardstate)
    {
        // The board state must not be null. No sub path is sent.
        return uploadResource(fileentry, boardstate.getBoardUid(), null);
    }

    /**
     * s is the board id and s1 an optional sub path. Returns 400 without sending when the file,
     * its agent id or the board id is missing.
     */
    public int uploadResource(FileEntry fileentry, String s, String s1)
    {
        int i;
        if (fileentry != null && fileentry.getAgentId() != null && s != null)
        {
            BoardInfo.Builder builder = BoardInfo.newBuilder();
            builder.setBoardId(s);
            AgentRequest.Builder builder1 = AgentRequest.newBuilder();
            builder1.setAgentId(fileentry.getAgentId());
            if (fileentry.getPath() != null)
            {
                builder1.setPath(fileentry.getPath());
            }
            if (StringUtils.isNotEmpty(s1))
            {
                builder1.setSubPath(s1);
            }
            signRequest(builder1, "AGENT_REQUEST_UPLOAD_RESOURCE");
            // The response is matched back to the import by this tag
            i = client.getFeedManager().sendRequest(builder.build(), builder1.build(), this, "IMPORTENTRY");
        } else
        {
            i = 400;
        }
        return i;
    }

    @Override
    public void setAuthKey(FolderEntry folderentry, String s)
    {
        // Keys are stored under the folder id, which signRequest looks up as the agent id.
        signingKeys.put(folderentry.getId(), s);
    }

    @Override
    public void clearAuthKey(FolderEntry folderentry)
    {
        signingKeys.remove(folderentry.getId());
    }

    // Signs the request with the key stored for its agent, if any
    private void signRequest(AgentRequest.Builder builder, String s)
    {
        String s1 = builder.getAgentId();
        String s2 = signingKeys.get(s1);
        if (!StringUtils.isEmpty(s2))
        {
            // The timestamp is set before the text is built, so the signed text and the sent field
            // hold the same value.
            builder.setTimestamp(System.currentTimeMillis());
            // Signed text is the action, the timestamp and the URI joined by newlines, for example
            // "AGENT_REQUEST_LIST_FOLDER\n<millis>\n<uri>".
            String s3 = (new StringBuilder(String.valueOf(s))).append("\n").append(builder.getTimestamp()).append("\n").append(builder.getUri()).toString();
            try
            {
                String s4 = CryptoUtils.hmacSha1(s3, s2);
                // Line breaks are stripped from the HMAC output, so the signature is a single
                // line.
                builder.setSignature(s4.replace("\n", ""));
            }
            catch (SignatureException signatureexception)
            {
                // On failure the request keeps its timestamp but has no signature.
                log.error(signatureexception.toString());
            }
        }
    }

}
