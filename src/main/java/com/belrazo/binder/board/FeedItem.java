/*
 * Adapts one feed message for the board views and answers questions about it: its type, actor,
 * board, resource, comments, to-dos, folders, sessions and upload progress. Most getters are thin
 * aliases over a small core: getFeedType, getEffectiveFeedType, getCurrentResource,
 * getFirstResourceItem, getBoardComment, getFirstBoardItem and getMember. A change to one of these
 * reaches every alias that calls it. The feed message, the optional provider and the two progress
 * fields are the shared state; setEntry and setProvider should come before the lookups, since
 * every getter reads the fields afresh on each call. Upload progress is kept as a page half and a
 * resource half, and getOverallProgress averages them.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderManager;
import com.belrazo.binder.offline.OfflineMerger;
import com.belrazo.binder.request.RequestListener;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.BelrazoMessages;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps one feed entry. Lookups prefer the GroupApi provider when it is set and otherwise read the
 * entry itself. Page, comment, file and member objects built here use this item as their loader,
 * so their progress and fetched files come back through onProgress and onFetched.
 */
public class FeedItem implements MeetProvider, ResolverLookup, RequestListener {
    /**
     * Used only to log a failed URI build and the UTF-8 encoding failure in getDefaultImageUri.
     */
    private static final Logger LOG = LoggerFactory.getLogger( FeedItem.class );
    /**
     * Passed to every wrapper built here. buildMeetLink uses it to reach the presence manager, and
     * isMine reads its user session.
     */
    private BinderManager context = null;
    /**
     * Opaque caller state with no meaning here; getState returns it and release clears it.
     */
    private Object tag = null;
    /**
     * The feed message that every feed lookup reads. Most getters return null, 0 or FEED_INVALID
     * while it is null. hasPending reads it without a check, so hasPending, getOverallProgress and
     * isDone expect it to be set; isPending checks it first.
     */
    private BelrazoMessages.ObjectFeed entry = null;
    /**
     * When set, most lookups ask it first and fall back to the feed message only on null.
     * setHelper and setProvider set it, and clearProvider and release drop it.
     */
    private GroupApi provider = null;
    /**
     * Handed to buildMeetLink as the service argument of every link this item builds.
     */
    private Object host = null;
    private String title = null;
    /**
     * The page half of upload progress, on the 0 to 100 scale that getOverallProgress and
     * setPageProgress use.
     */
    private double pageProgress = 0;
    /**
     * The resource half of upload progress. setPageProgress seeds it at 10 once the page half
     * reaches 100, and getOverallProgress can raise it to 100.
     */
    private double progress = 0;
    /**
     * When true, isReady reports ready without building the first page item.
     */
    private boolean skipCheck;
    /**
     * An optional record set by the caller. Its presence alone makes isFavorite true, whatever it
     * holds.
     */
    private BelrazoMessages.BoardMeta boardMeta;
    /**
     * An optional record set by the caller; getMentionMe returns it and getResourceInfoSize reads
     * its size.
     */
    private BelrazoMessages.ResourceInfo resourceInfo;

    /**
     * Only the context is set here. The feed, the provider and the records arrive later through
     * setters, so a fresh item answers most lookups with null, 0 or FEED_INVALID.
     */
    public FeedItem( BinderManager context ) {
        this.context = context;
    }

    public boolean isReady() {
        boolean ready = true;
        if ( !skipCheck ) {
            // When the first page carries content, this builds a new PageItem on every call;
            // otherwise it is the provider's stored item or null.
            PageItem pageItem = getFirstResourceItem();
            // Ready needs an item whose page number is exactly 0. A feed type that
            // getFirstResourceItem does not handle is not ready. So is a first page without
            // content and without a provider match, and so is a first page numbered 3.
            if ( pageItem == null || pageItem.getPageNumber() != 0 ) {
                ready = false;
            }
        }
        return ready;
    }

    public void setSkipCheck( boolean skip ) {
        skipCheck = skip;
    }

    public void setProgress( double progress ) {
        this.progress = progress;
    }

    public double getOverallProgress() {
        double val;

        // Only a feed with a pending upload size is pushed forward. The raised values are written
        // back to the fields, so later calls and getProgress see them too.
        if ( hasPending() ) {
            // Without a ready resource the resource half counts as complete. A ready resource
            // counts only once isFinished says so.
            if ( !isResourceReady() ) {
                progress = 100.0;
            } else if ( isFinished() ) {
                progress = 100.0;
            }

            if ( pageProgress < 100.0 ) {
                pageProgress = 100.0; // fake pageProgress here
            }
        }

        // The average of the two halves: page 100 and resource 10 give 55, and page 100 and
        // resource 100 give 100.
        val = (pageProgress + progress) / 2.0;

        // Floors the result at 10, so a fresh item with both halves at 0 reports 10 rather than 0.
        if ( val < 10.0 ) {
            val = 10.0;
        }

        return val;
    }

    /**
     * True only for a ready resource, which is never null, whose status is CONVERT_FAILED.
     */
    private boolean isConvertFailed() {
        return isResourceReady() && getCurrentResource().getStatus() == BelrazoMessages.BoardResourceStatus.BOARD_RESOURCE_STATUS_CONVERT_FAILED;
    }

    /**
     * A missing resource, or one without a converted URL, counts as converted. That makes
     * isFinished true whenever isResourceReady is false.
     */
    private boolean isConverted() {
        return !isResourceReady() || getCurrentResource().getStatus() == BelrazoMessages.BoardResourceStatus.BOARD_RESOURCE_STATUS_CONVERTED;
    }

    /**
     * The first operand guards the rest, since a ready resource is never null. Any name that
     * contains .zip in any case matches, so Report.ZIP.pdf counts as unconvertible as well.
     */
    private boolean isUnconvertible() {
        return !isResourceReady() || getCurrentResource().getName().toLowerCase().indexOf( ".zip" ) != -1
                || getCurrentResource().getStatus() == BelrazoMessages.BoardResourceStatus.BOARD_RESOURCE_STATUS_KEEP_UNCONVERTED;
    }

    /**
     * Because each helper is true when no ready resource exists, this means: no ready resource, or
     * status CONVERT_FAILED, CONVERTED or KEEP_UNCONVERTED, or a name containing .zip.
     */
    private boolean isFinished() {
        return isConvertFailed() || isConverted() || isUnconvertible();
    }

    /**
     * A pending upload counts as done at once. Otherwise a ready resource must be finished, and
     * without a ready resource isQueuedOrConverting decides.
     */
    public boolean isDone() {
        return hasPending() || (isResourceReady() ? isFinished() : isQueuedOrConverting());
    }

    /**
     * Without a ready resource the answer is false only when the feed is already displayable
     * through isReady. A feed with no usable first page counts as true.
     */
    private boolean isQueuedOrConverting() {
        boolean ready = true;
        if ( !isResourceReady() ) {
            if ( isReady() ) {
                // file not ready for use, but ready for display
                ready = false;
            }
        } else {
            // A ready resource counts when its status is queued, converting, converted or
            // convert-failed. KEEP_UNCONVERTED and any other status give false.
            BelrazoMessages.BoardResourceStatus status = getCurrentResource().getStatus();
            ready = status == BelrazoMessages.BoardResourceStatus.BOARD_RESOURCE_STATUS_QUEUED
                    || status == BelrazoMessages.BoardResourceStatus.BOARD_RESOURCE_STATUS_CONVERTING
                    || status == BelrazoMessages.BoardResourceStatus.BOARD_RESOURCE_STATUS_CONVERTED
                    || status == BelrazoMessages.BoardResourceStatus.BOARD_RESOURCE_STATUS_CONVERT_FAILED;
        }
        return ready;
    }

    public void setPageProgress( double progress ) {
        pageProgress = progress;

        // Seeds the resource half once the pages are done, so overall progress moves past the page
        // half. Page 100 with resource 0 reads (100 + 10) / 2 = 55 instead of 50. A resource half
        // already above 0 is left alone.
        if ( progress >= 100.0 && this.progress <= 0.0 ) {
            this.progress = 10.0; // 10%
        }
    }

    /**
     * Later lookups ask the new provider. Wrappers built earlier keep this item as their loader
     * and so reach whatever provider is set when they call back.
     */
    public void setProvider( GroupApi provider ) {
        this.provider = provider;
    }

    public void clearProvider() {
        provider = null;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag( Object tag ) {
        this.tag = tag;
    }

    /**
     * Nothing is cached from the previous message. The progress fields, the records and the tag
     * are kept, though, and they may belong to the old feed.
     */
    public void setEntry( BelrazoMessages.ObjectFeed entry ) {
        this.entry = entry;
    }

    /**
     * Maps the message enum to the local enum by constant name, so both enums must share names;
     * valueOf throws IllegalArgumentException for a name the local enum lacks. A missing feed or
     * an unset type gives FEED_INVALID.
     */
    public BinderTypes.FeedType getFeedType() {
        BinderTypes.FeedType type = BinderTypes.FeedType.FEED_INVALID;
        if ( entry != null && entry.hasType() ) {
            type = BinderTypes.FeedType.valueOf( entry.getType().name() );
        }
        return type;
    }

    /**
     * 0 stands for both a missing feed and an unset sequence; isSent treats anything above 0 as on
     * the server.
     */
    public long getSequenceNumber() {
        return entry != null && entry.hasSequence() ? entry.getSequence() : 0;
    }

    /**
     * Returns the actor's user id, not a display name. A missing feed or user, or an empty id,
     * gives null.
     */
    public String getTitle() {
        return entry != null && entry.hasUser() && !StringUtils.isEmpty( entry.getUser().getId() ) ? entry.getUser().getId() : null;
    }

    /**
     * The feed user's own icon URL wins. Only when it is unset or empty does getMember supply one,
     * and that member may be the provider's or a new one built from the same feed user.
     */
    public String getIconUrl() {
        String iconUrl = null;
        // A feed without a user gives null, even when a provider could have named a member.
        if ( entry != null && entry.hasUser() ) {
            BelrazoMessages.UserInfo user = entry.getUser();
            if ( user.hasIconUrl() && !StringUtils.isEmpty( user.getIconUrl() ) ) {
                iconUrl = user.getIconUrl();
            } else {
                Member member = getMember();
                if ( member != null ) {
                    iconUrl = member.getIconUrl();
                }
            }
        }
        return iconUrl;
    }

    /**
     * Same order as getIconUrl: the feed user's small image, then the member's.
     */
    public String getSmallImageUrl() {
        String imageUrl = null;
        if ( entry != null && entry.hasUser() ) {
            BelrazoMessages.UserInfo user = entry.getUser();
            if ( user.hasSmallImageUrl() && !StringUtils.isEmpty( user.getSmallImageUrl() ) ) {
                imageUrl = user.getSmallImageUrl();
            } else {
                Member member = getMember();
                if ( member != null ) {
                    imageUrl = member.getSmallImageUrl();
                }
            }
        }
        return imageUrl;
    }

    /**
     * The feed user's medium image first, then the member's; a feed without a user gives null.
     */
    public String getMediumImageUrl() {
        String imageUrl = null;
        if ( entry != null && entry.hasUser() ) {
            BelrazoMessages.UserInfo user = entry.getUser();
            if ( user.hasMediumImageUrl() && !StringUtils.isEmpty( user.getMediumImageUrl() ) ) {
                imageUrl = user.getMediumImageUrl();
            } else {
                Member member = getMember();
                if ( member != null ) {
                    imageUrl = member.getMediumImageUrl();
                }
            }
        }
        return imageUrl;
    }

    /**
     * The feed user's large image first, then the member's; an empty URL on the feed counts as
     * unset.
     */
    public String getLargeImageUrl() {
        String imageUrl = null;
        if ( entry != null && entry.hasUser() ) {
            BelrazoMessages.UserInfo user = entry.getUser();
            if ( user.hasLargeImageUrl() && !StringUtils.isEmpty( user.getLargeImageUrl() ) ) {
                imageUrl = user.getLargeImageUrl();
            } else {
                Member member = getMember();
                if ( member != null ) {
                    imageUrl = member.getLargeImageUrl();
                }
            }
        }
        return imageUrl;
    }

    public URI getServiceUri() {
        URI fileUri = null;

        // A non-service user, or a service user whose path is empty or shaped wrongly, falls
        // through to getDefaultImageUri. A missing feed or user gives null.
        if ( entry != null && entry.hasUser() ) {
            BelrazoMessages.UserInfo user = entry.getUser();
            if ( user.getType() == BelrazoMessages.UserType.USER_TYPE_SERVICE ) {
                final String resPath = user.getResourcePath();
                if ( StringUtils.isNotEmpty( resPath ) ) {
                    // Drops one leading slash so that the first token is not empty.
                    // StringTokenizer also skips empty segments, so a//b/c still yields three
                    // tokens.
                    String path = resPath.startsWith( "/" ) ? resPath.substring( 1 ) : resPath;
                    StringTokenizer st = new StringTokenizer( path, "/" );
                    // The path must yield exactly three tokens. For /x/b/c the tokens are x, b and
                    // c, and the id becomes b_c; /x/b falls back to the default image.
                    if ( st.countTokens() != 3 ) {
                        return getDefaultImageUri();
                    }
                    // The first token is discarded, and the id joins the second and third with an
                    // underscore.
                    st.nextToken();
                    String id = st.nextToken() + "_" + st.nextToken();
                    // The link uses the user's path as stored, leading slash included, not the
                    // trimmed copy.
                    String link = buildMeetLink( id, user.getResourcePath(), host );
                    // A null or empty link goes on to the default image instead of returning null.
                    if ( link != null && link.length() > 0 ) {
                        try {
                            return new URI( link );
                        } catch ( URISyntaxException e ) {
                            LOG.error( e.getMessage(), e );
                            // A malformed link returns null here without trying the default image.
                            return null;
                        }
                    }
                }
            }
            fileUri = getDefaultImageUri();
        }

        return fileUri;
    }

    /**
     * Only service users get a default image. The user's icon URL field serves as an image name,
     * and the path becomes /images/service/ plus the encoded name plus .png.
     */
    public URI getDefaultImageUri() {
        URI fileUri = null;

        if ( entry != null && entry.hasUser() ) {
            BelrazoMessages.UserInfo user = entry.getUser();
            if ( user.getType() == BelrazoMessages.UserType.USER_TYPE_SERVICE ) {
                final String name = user.getIconUrl();
                if ( !StringUtils.isEmpty( name ) ) {
                    String urlPath;

                    try {
                        // Form encoding turns a space into + and a slash into %2F, so the name
                        // stays a single path segment.
                        urlPath = URLEncoder.encode( name, "utf-8" );
                    } catch ( UnsupportedEncodingException e ) {
                        LOG.error( e.toString() );
                        // should never be here
                        urlPath = name;
                    }

                    // The raw name is the link's name argument, and only the path carries the
                    // encoded form.
                    String link = buildMeetLink( name, "/images/service/" + urlPath + ".png", host );
                    if ( link != null && link.length() > 0 ) {
                        try {
                            fileUri = new URI( link );
                        } catch ( URISyntaxException e ) {
                            // A malformed link leaves the result null; nothing else is tried.
                            LOG.error( e.getMessage(), e );
                        }
                    }
                }
            }
        }

        return fileUri;
    }

    public URI getFileUri() {
        URI fileUri = null;
        // Needs a feed with both a user and a board. Service users are routed to getServiceUri,
        // which can fall back to the default image.
        if ( entry != null && entry.hasUser() && entry.hasBoard() ) {
            BelrazoMessages.UserInfo user = entry.getUser();
            if ( user.getType() == BelrazoMessages.UserType.USER_TYPE_SERVICE ) {
                fileUri = getServiceUri();
            } else {
                // When none of the three resource sequences is set, the member's own file URI is
                // used.
                if ( user.hasSyncedResource() || user.hasPendingResource() || user.hasFileResource() ) {
                    long synred, pending, resource;
                    BelrazoMessages.UserResource userResource;
                    synred = entry.getUser().getSyncedResource();
                    pending = entry.getUser().getPendingResource();
                    resource = entry.getUser().getFileResource();
                    // Picks the first non-zero of synced, pending and file resource. Synced 0,
                    // pending 7 and file 9 give 7; synced 5 gives 5 whatever the others hold; all
                    // three 0 give 0.
                    synred = synred != 0 ? synred : pending;
                    resource = synred != 0 ? synred : resource;
                    // Searches the user's resource list for the chosen sequence. When nothing
                    // matches, the result stays null and the member is not asked.
                    userResource = OfflineMerger.findBySequence( entry.getUser().getResourcesList(), resource );
                    if ( userResource != null ) {
                        String fileId = userResource.getFileId();
                        // An empty file id is replaced by the user id, an underscore and the feed
                        // size; user u1 with size 2048 gives u1_2048.
                        if ( fileId == null || fileId.length() == 0 ) {
                            if ( entry.hasUser() ) {
                                fileId = entry.getUser().getId() + "_" + entry.getSize();
                            }
                        }
                        // With a provider the link path is /board/, the board id, /user/, the
                        // member's user id, a slash and the resource path. A provider that returns
                        // no member leaves null. Without a provider the member from getMember
                        // supplies the URI.
                        if ( provider != null ) {
                            Member member = provider.getMember( this );
                            if ( member != null ) {
                                String link = buildMeetLink( fileId, "/board/" + entry.getBoard().getId() + "/user/" + member.getUserId() + "/" + userResource.getPath(), host );
                                if ( link != null && link.length() > 0 ) {
                                    try {
                                        fileUri = new URI( link );
                                    } catch ( URISyntaxException e ) {
                                        LOG.error( e.getMessage(), e );
                                    }
                                }
                            }
                        } else {
                            Member member = getMember();
                            if ( member != null ) {
                                fileUri = member.getFileUri();
                            }
                        }
                    }
                } else {
                    Member member = getMember();
                    if ( member != null ) {
                        fileUri = member.getFileUri();
                    }
                }
            }
        }

        return fileUri;
    }

    public URI getThumbnailUri() {
        URI fileUri = null;
        if ( entry != null && entry.hasUser() && entry.hasBoard() ) {
            BelrazoMessages.UserInfo user = entry.getUser();
            if ( user.getType() == BelrazoMessages.UserType.USER_TYPE_SERVICE ) {
                fileUri = getServiceUri();
            } else {
                if ( user.hasSyncedResource() || user.hasPendingResource() || user.hasFileResource() ) {
                    long synred, pending, resource;
                    BelrazoMessages.UserResource userResource;
                    synred = entry.getUser().getSyncedResource();
                    pending = entry.getUser().getPendingResource();
                    resource = entry.getUser().getFileResource();
                    // Unlike getFileUri, only the synced sequence is looked up, and there is no
                    // fallback to the pending or file resource.
                    userResource = OfflineMerger.findBySequence( entry.getUser().getResourcesList(), synred );
                    if ( userResource != null ) {
                        String fileId = userResource.getFileId();
                        if ( fileId == null || fileId.length() == 0 ) {
                            if ( entry.hasUser() ) {
                                fileId = entry.getUser().getId() + "_" + entry.getSize();
                            }
                        }
                        if ( provider != null ) {
                            Member member = provider.getMember( this );
                            if ( member != null ) {
                                String link = buildMeetLink( fileId, "/board/" + entry.getBoard().getId() + "/user/" + member.getUserId() + "/" + userResource.getPath(), host );
                                if ( link != null && link.length() > 0 ) {
                                    try {
                                        fileUri = new URI( link );
                                    } catch ( URISyntaxException e ) {
                                        LOG.error( e.getMessage(), e );
                                    }
                                }
                            }
                        } else {
                            Member member = getMember();
                            if ( member != null ) {
                                // Without a provider the member's thumbnail URI is used, not its
                                // file URI.
                                fileUri = member.getThumbnailUri();
                            }
                        }
                    }
                } else {
                    Member member = getMember();
                    if ( member != null ) {
                        fileUri = member.getThumbnailUri();
                    }
                }
            }
        }

        return fileUri;
    }

    /**
     * Returns a new BoardState on each call, never a shared one. The provider's board info
     * replaces the feed's whenever a provider is set, and a provider answer of null gives null
     * even though the feed has a board.
     */
    public BoardState getPageGroup() {
        BoardState pageGroup = null;
        if ( entry != null && entry.hasBoard() ) {
            BelrazoMessages.BoardInfo info = null;
            if ( provider != null ) {
                info = provider.getBoardInfo( this );
            } else {
                info = entry.getBoard();
            }
            if ( info != null ) {
                pageGroup = new BoardState( context );
                // The state takes this item as its helper, so its own lookups come back through
                // this class's resolver methods.
                pageGroup.setHelper( this );
                pageGroup.setBoardInfo( info );
            }
        }
        return pageGroup;
    }

    /**
     * The feed board's id serves as the board name. Only when the id is missing or empty is the
     * provider asked, and without a provider the result is null.
     */
    public String getBoardName() {
        return entry != null && entry.hasBoard() && !StringUtils.isEmpty( entry.getBoard().getId() )
               ? entry.getBoard().getId() : provider != null ? provider.getBoardName() : null;
    }

    /**
     * Unlike getPageGroup, the feed's own board is preferred when it carries a description, and
     * the provider only fills that gap.
     */
    public String getBoardDescription() {
        String desc = null;

        if ( entry != null && entry.hasBoard() ) {
            BelrazoMessages.BoardInfo info = null;
            if ( entry.getBoard().hasDescription() ) {
                info = entry.getBoard();
            } else if ( provider != null ) {
                info = provider.getBoardInfo( this );
            }
            if ( info != null ) {
                // When neither source has a description set, this reads whatever default the board
                // info's getter yields.
                desc = info.getDescription();
            }
        }

        return desc;
    }

    /**
     * One PageItem per page of the feed board, in page order. The provider's stored item is reused
     * when it matches the page's sequence and client uuid; otherwise a new item is built with this
     * item as loader. Null without a board, and an empty list for a board with no pages.
     */
    public List<PageItem> getResourceItems() {
        List<PageItem> list = null;
        if ( entry != null && entry.hasBoard() ) {
            BelrazoMessages.BoardInfo info = entry.getBoard();
            list = new ArrayList<PageItem>();
            for ( BelrazoMessages.BoardPage src : info.getPagesList() ) {
                PageItem item = null;
                if ( provider != null ) {
                    item = provider.findPageItem( src.getSequence(), src.getClientUuid() );
                }
                if ( item == null ) {
                    item = new PageItem( context );
                    item.setLoader( this );
                    // The page is tied to the board id here. Other builders pass getBoardName,
                    // which is the same value when the id is set and non-empty.
                    item.setPage( src, info.getId() );
                }
                list.add( item );
            }
        }
        return list;
    }

    public List<PageGroupItem> getSubItems() {
        List<PageGroupItem> list = null;
        if ( entry != null && entry.hasBoard() ) {
            BelrazoMessages.BoardInfo info = entry.getBoard();
            list = new ArrayList<PageGroupItem>();
            // When findRootPage returns a group, that group's page groups are listed; otherwise
            // the board's top-level page groups are.
            BelrazoMessages.BoardPageGroup root = PageNode.findRootPage( info );
            List<BelrazoMessages.BoardPageGroup> items = null;

            if ( root == null ) {
                items = info.getPageGroupsList();
            } else {
                items = root.getPageGroupsList();
            }

            if ( items != null ) {
                for ( BelrazoMessages.BoardPageGroup src : items ) {
                    // Each call builds new wrappers, and none come from the provider.
                    PageGroupItem group = new PageGroupItem( context );
                    group.setLoader( this );
                    group.setPageGroup( src, getBoardName() );
                    list.add( group );
                }
            }
        }
        return list;
    }

    /**
     * Every link in this class goes through the presence manager's sendForm, with this item passed
     * as the listener argument.
     */
    @Override
    public String buildMeetLink( String name, String spec, Object service ) {
        return context.getPresenceManager().sendForm( name, spec, this, service );
    }

    @Override
    public BelrazoMessages.FileInfo findMeet( long board, long meet ) {
        return null;
    }

    /**
     * Searches the feed board's files by sequence. A feed without a board, or a board without
     * files, gives null without calling the search.
     */
    @Override
    public BelrazoMessages.FileInfo findBoard( long id ) {
        return entry != null && entry.hasBoard() && entry.getBoard().getFilesCount() > 0 ? OfflineMerger.findBySequence( entry.getBoard().getFilesList(), id ) : null;
    }

    @Override
    public BelrazoMessages.FileInfo findMeetByName( String path ) {
        return null;
    }

    @Override
    public void onProgress( Object sender, String id, long progress, long total ) {
        // Dispatches on the sender's runtime type, and any other type is ignored. A feed item
        // sender passes its raw counts to the provider under its own identity.
        if ( sender instanceof FeedItem ) {
            if ( provider != null ) {
                provider.notifyProgress( (FeedItem) sender, progress, total );
            }
        } else if ( sender instanceof PageItem ) {
            // The stored progress is a fraction from 0 to 1, not a percent: 512 of 2048 gives
            // 0.25. Double division does not throw, so a total of 0 yields NaN or infinity.
            double val = ((double) progress) * 1.0 / ((double) total);
            ((PageItem) sender).setProgress( val );
            if ( provider != null ) {
                // The provider hears page and comment progress as progress of this feed, not of
                // the page or comment.
                provider.notifyProgress( this, progress, total );
            }
        } else if ( sender instanceof CommentResource ) {
            double val = ((double) progress) * 1.0 / ((double) total);
            ((CommentResource) sender).setProgress( val );
            if ( provider != null ) {
                provider.notifyProgress( this, progress, total );
            }
        } else if ( sender instanceof BoardPage ) {
            double val = ((double) progress) * 1.0 / ((double) total);
            ((BoardPage) sender).setProgress( val );
            if ( provider != null ) {
                // A resource page is reported as itself through notifyResourceProgress, unlike
                // pages and comments.
                provider.notifyResourceProgress( (BoardPage) sender, progress, total );
            }
        }
    }

    /**
     * Without a provider nothing happens, and senders keep their loading state. A fetched page or
     * comment is reported for this feed item.
     */
    @Override
    public void onFetched( Object sender, String id, String msg ) {
        if ( provider != null ) {
            // A feed item sender is marked read under its own identity.
            if ( sender instanceof FeedItem ) {
                provider.markFeedRead( (FeedItem) sender );
            } else if ( sender instanceof PageItem ) {
                ((PageItem) sender).resetLoading();
                // For a page or a comment the sender's loading state is reset first, and then this
                // feed, not the sender, is marked read.
                provider.markFeedRead( this );
            } else if ( sender instanceof CommentResource ) {
                ((CommentResource) sender).resetLoading();
                provider.markFeedRead( this );
            } else if ( sender instanceof BoardPage ) {
                // A resource page is not marked read. Its loading flag is cleared and it is handed
                // to notifyResourceError.
                final BoardPage page = (BoardPage) sender;
                page.clearLoading();

                if ( provider != null ) {
                    provider.notifyResourceError( page );
                }
            }
        }
    }

    @Override
    public void onTransferFailed( Object sender, String id, BelrazoMessages.OfflineRequest req, BelrazoMessages.Response res ) {
    }

    @Override
    public void onKeyedSuccess( Object sender, String id, String key, BelrazoMessages.OfflineRequest req, BelrazoMessages.Response res ) {
    }

    @Override
    public Member lookupSummaryByName( String name ) {
        return null;
    }

    /**
     * The member of the feed's board that stands for the group of this id, or null.
     */
    @Override
    public Member getGroupMember( String groupId ) {
        if ( StringUtils.isEmpty( groupId ) || entry == null || !entry.hasBoard() ) {
            return null;
        }
        for ( BelrazoMessages.BoardMember m : entry.getBoard().getMembersList() ) {
            // Deleted members and members without a group are skipped. The first match in board
            // order wins, so a later member with the same group id is never reached.
            if ( !m.getIsDeleted() && m.hasGroup() && groupId.equals( m.getGroup().getId() ) ) {
                Member member = new Member( context );
                member.setLoader( this );
                // Each call builds a new Member tied to the board name.
                member.setMember( m, getBoardName() );
                return member;
            }
        }
        return null;
    }

    /**
     * The page entry of this key on the feed's board, or null.
     */
    @Override
    public BelrazoMessages.PageEntry getPageEntry( String entryKey ) {
        if ( StringUtils.isEmpty( entryKey ) || entry == null || !entry.hasBoard() ) {
            return null;
        }
        for ( BelrazoMessages.PageEntry pageEntry : entry.getBoard().getPageEntriesList() ) {
            // Keys are compared exactly, and the first match in list order wins.
            if ( entryKey.equals( pageEntry.getEntryKey() ) ) {
                return pageEntry;
            }
        }
        return null;
    }

    @Override
    public Member lookupByName( String user ) {
        Member member = null;
        // A null name never matches, because equals is called on the feed user's id.
        if ( entry != null && entry.hasUser() && entry.getUser().getId().equals( user ) ) {
            if ( provider != null ) {
                member = provider.getMember( this );
            }
        }
        return member;
    }

    @Override
    public Member getSummaryById( long id ) {
        return null;
    }

    @Override
    public long resolveId( PageItem item ) {
        return item == null ? 0 : item.getPageNumber();
    }

    @Override
    public BelrazoMessages.FileInfo findBinder( long id ) {
        BelrazoMessages.FileInfo info = null;
        if ( entry != null && !entry.hasBoard() && entry.getBoard().getPagesCount() <= 0 ) {
            BelrazoMessages.BoardPage page = entry.getBoard().getPages( 0 );
            if ( page.getResourcesCount() != 0 ) {
                info = OfflineMerger.findBySequenceOrScan( page.getResourcesList(), id );
            }
        }
        return info;
    }

    @Override
    public PageGroupItem findMeetItem( long id ) {
        return null;
    }

    @Override
    public PageItem getHandleById( long id ) {
        return null;
    }

    public void setBoardMeta( BelrazoMessages.BoardMeta boardMeta ) {
        this.boardMeta = boardMeta;
    }

    public BelrazoMessages.BoardMeta getBoardMeta() {
        return this.boardMeta;
    }

    public long getBoardMetaSize() {
        return this.boardMeta != null ? boardMeta.getSize() : 0;
    }

    public void setResourceInfo( BelrazoMessages.ResourceInfo resourceInfo ) {
        this.resourceInfo = resourceInfo;
    }

    public BelrazoMessages.ResourceInfo getResourceInfo() {
        return this.resourceInfo;
    }

    public long getResourceInfoSize() {
        return this.resourceInfo != null ? resourceInfo.getSize() : 0;
    }

    public boolean hasBoardMeta() {
        return this.boardMeta != null;
    }

    public boolean hasResourceInfo() {
        return this.resourceInfo != null;
    }

    /**
     * An unset pinned flag counts as false, and so does a missing feed.
     */
    public boolean isPinned() {
        return entry != null && entry.hasPinned() ? entry.getPinned() : false;
    }

    /**
     * Resolves a pin to the type it pins first. Only page-create and email-receive feeds have a
     * current resource; every other type gives null.
     */
    public BelrazoMessages.FileInfo getCurrentResource() {
        BelrazoMessages.FileInfo fileInfo = null;
        if ( entry != null && entry.hasBoard() ) {
            BinderTypes.FeedType feedType = getFeedType();
            if ( feedType == BinderTypes.FeedType.FEED_PIN ) {
                feedType = getEffectiveFeedType();
            }
            if ( feedType == BinderTypes.FeedType.FEED_PAGES_CREATE || feedType == BinderTypes.FeedType.FEED_EMAIL_RECEIVE ) {
                // The candidate is the first file of the feed board.
                fileInfo = entry.getBoard().getFilesCount() > 0 ? entry.getBoard().getFiles( 0 ) : null;
                // A first file with sequence 0 is used as the feed carries it. Any other sequence
                // is replaced by the provider's stored copy, so a file with sequence 42 needs
                // provider.findFile(42), and without a provider the result is null.
                if ( fileInfo == null || fileInfo.getSequence() != 0 ) {
                    if ( provider != null && fileInfo != null ) {
                        fileInfo = provider.findFile( fileInfo.getSequence() );
                    } else {
                        fileInfo = null;
                    }
                }
            }
        }

        return fileInfo;
    }

    /**
     * True when the current resource exists and has a non-empty content URL.
     */
    public boolean hasResourceContent() {
        BelrazoMessages.FileInfo fileInfo = getCurrentResource();
        return fileInfo != null && (fileInfo == null || !StringUtils.isEmpty( fileInfo.getContentUrl() ));
    }

    /**
     * Null rather than a default status when there is no current resource.
     */
    public BelrazoMessages.BoardResourceStatus getResourceStatus() {
        BelrazoMessages.FileInfo fileInfo = getCurrentResource();
        return fileInfo != null ? fileInfo.getStatus() : null;
    }

    public int getResourcePageCount() {
        BelrazoMessages.FileInfo fileInfo = getCurrentResource();
        return fileInfo != null ? fileInfo.getPageCount() : 0;
    }

    /**
     * The feed's upload size. hasPending treats any size above 0 as a pending upload.
     */
    public long getTotalSize() {
        return entry != null && entry.hasSize() ? entry.getSize() : 0;
    }

    public String getResourceFileName() {
        BelrazoMessages.FileInfo fileInfo = getCurrentResource();
        return fileInfo != null ? fileInfo.getName() : null;
    }

    /**
     * Ready means a current resource with a non-empty converted URL, and many checks above build
     * on this. A resource without that URL is not ready whatever its status says.
     */
    public boolean isResourceReady() {
        BelrazoMessages.FileInfo fileInfo = getCurrentResource();
        return fileInfo != null && (fileInfo == null || !StringUtils.isEmpty( fileInfo.getConvertedUrl() ));
    }

    /**
     * Needs a provider. A new BoardPage is built on each call.
     */
    public BoardPage getPendingItem() {
        BelrazoMessages.FileInfo info = provider != null ? provider.getPendingFile( this ) : null;
        BoardPage page = null;
        if ( info != null ) {
            page = new BoardPage( context );
            page.setLoader( this );
            // Tied to getBoardName, which falls back to the provider's board name when the feed
            // has no board id.
            page.setResource( info, getBoardName() );
        }
        return page;
    }

    /**
     * Without a provider the call does nothing; no read state is kept on the item.
     */
    public void markRead() {
        if ( provider != null ) {
            provider.setRead( this, true );
        }
    }

    public void markUnread() {
        if ( provider != null ) {
            provider.setRead( this, false );
        }
    }

    /**
     * The provider's member wins. Otherwise a new Member is built from the feed user, and with
     * neither a provider member nor a feed user the result is null.
     */
    public Member getMember() {
        Member member = null;
        if ( provider != null ) {
            member = provider.getMember( this );
        }
        if ( entry != null && entry.hasUser() ) {
            if ( member == null ) {
                member = new Member( context );
                member.setLoader( this );
                member.setUser( entry.getUser(), getBoardName() );
            }
        }
        return member;
    }

    public BelrazoMessages.ObjectFeed getEntry() {
        return entry;
    }

    /**
     * Pending means the feed carries a size above 0. The feed must be set; isPending checks that
     * before calling here.
     */
    public boolean hasPending() {
        return entry.hasSize() && entry.getSize() > 0;
    }

    public PageItem getFirstResourceItem() {
        PageItem item = null;
        if ( entry != null && entry.hasBoard() && entry.getBoard().getPagesCount() != 0 ) {
            BinderTypes.FeedType feedType = getFeedType();
            if ( feedType == BinderTypes.FeedType.FEED_PIN ) {
                feedType = getEffectiveFeedType();
            }
            // Only page, annotation, page-comment and email feeds have a first page; any other
            // type, to-do feeds included, gives null.
            if ( feedType == BinderTypes.FeedType.FEED_PAGES_CREATE
                    || feedType == BinderTypes.FeedType.FEED_PAGES_CREATE_WITH_ANNOTATION
                    || feedType == BinderTypes.FeedType.FEED_PAGES_ANNOTATION
                    || feedType == BinderTypes.FeedType.FEED_PAGES_UPDATE
                    || feedType == BinderTypes.FeedType.FEED_PAGES_COMMENT
                    || feedType == BinderTypes.FeedType.FEED_EMAIL_RECEIVE ) {
                // Only the first page of the feed board is considered.
                BelrazoMessages.BoardPage page = entry.getBoard().getPages( 0 );
                // A page carrying content is wrapped fresh. A page without content is taken from
                // the provider by sequence and client uuid, and without a provider the result is
                // null.
                if ( page != null && page.hasContent() ) {
                    item = new PageItem( context );
                    item.setLoader( this );
                    item.setPage( page, getBoardName() );
                } else if ( provider != null ) {
                    item = provider.findPageItem( page.getSequence(), page.getClientUuid() );
                }
            }
        }
        return item;
    }

    /**
     * Same type filter as getFirstResourceItem, but a new PageItem is built from the first page
     * even without content, and the provider is never asked.
     */
    public PageItem getFirstResourceEntry() {
        PageItem item = null;
        if ( entry != null && entry.hasBoard() && entry.getBoard().getPagesCount() != 0 ) {
            BinderTypes.FeedType feedType = getFeedType();
            if ( feedType == BinderTypes.FeedType.FEED_PIN ) {
                feedType = getEffectiveFeedType();
            }
            if ( feedType == BinderTypes.FeedType.FEED_PAGES_CREATE
                    || feedType == BinderTypes.FeedType.FEED_PAGES_CREATE_WITH_ANNOTATION
                    || feedType == BinderTypes.FeedType.FEED_PAGES_ANNOTATION
                    || feedType == BinderTypes.FeedType.FEED_PAGES_UPDATE
                    || feedType == BinderTypes.FeedType.FEED_PAGES_COMMENT
                    || feedType == BinderTypes.FeedType.FEED_EMAIL_RECEIVE ) {
                BelrazoMessages.BoardPage page = entry.getBoard().getPages( 0 );
                if ( page != null ) {
                    item = new PageItem( context );
                    item.setLoader( this );
                    item.setPage( page, getBoardName() );
                }
            }
        }
        return item;
    }

    public CommentResource getBoardComment() {
        CommentResource comment = null;
        if ( entry != null && entry.hasBoard() ) {
            BinderTypes.FeedType feedType = null;
            // Both the raw type and the resolved type are checked. A pin whose board holds no
            // pages or to-dos but does hold board comments resolves to a board comment and
            // qualifies.
            feedType = getEffectiveFeedType();
            if ( getFeedType() == BinderTypes.FeedType.FEED_BOARD_COMMENT
                    || (feedType != null
                    && (feedType == BinderTypes.FeedType.FEED_BOARD_COMMENT)) ) {
                BelrazoMessages.Comment boardElement = null;
                if ( entry.getBoard().getCommentsCount() > 0 ) {
                    boardElement = entry.getBoard().getComments( 0 );
                }
                // A comment with text or rich text is bound straight from the feed with page
                // sequence 0. Otherwise the provider's stored comment is looked up by sequence and
                // client uuid.
                if ( boardElement != null && (boardElement.hasText() || boardElement.hasRichText()) ) {
                    comment = new CommentResource( context );
                    comment.bind( this, this );
                    comment.bindComment( boardElement, getBoardName(), 0 );
                } else {
                    if ( provider != null ) {
                        comment = provider.findComment( boardElement.getSequence(), boardElement.getClientUuid() );
                    }
                }
            }
        }
        return comment;
    }

    /**
     * A provider's answer is returned even when it is null. The feed is read only when no provider
     * is set.
     */
    public CommentResource getFirstComment() {
        CommentResource comment = null;
        if ( provider != null ) {
            comment = provider.getFirstComment( this );
        } else {
            if ( entry != null
                    && entry.getBoard() != null
                    && entry.getBoard().getPagesCount() > 0 ) {
                // Only the first comment of the first page is used, and it is bound with that
                // page's sequence.
                BelrazoMessages.BoardPage page = entry.getBoard().getPages( 0 );
                if ( page.getCommentsCount() > 0 ) {
                    BelrazoMessages.Comment info = page.getComments( 0 );
                    comment = new CommentResource( context );
                    comment.bind( this, this );
                    comment.bindComment( info, getBoardName(), page.getSequence() );
                }
            }
        }
        return comment;
    }

    /**
     * 0 without a provider; the feed's own lists are not counted.
     */
    public int getResourceCount() {
        return provider != null ? provider.getResourceCount( this ) : 0;
    }

    /**
     * Works on the first mention of the feed board only. A feed without a board or without
     * mentions gives null.
     */
    public Member getAttachment() {
        Member member = null;
        if ( entry != null && entry.getBoard() != null && entry.getBoard().getMentionsCount() > 0 ) {
            BelrazoMessages.BoardMention item = entry.getBoard().getMentions( 0 );
            BelrazoMessages.UserInfo user = null;
            String userId = null;
            // A mention with a user is matched by user id. A mention without one is matched
            // through the provider's first mention member for this feed.
            if ( item.hasUser() ) {
                user = item.getUser();
                userId = user.getId();
                if ( provider != null ) {
                    member = provider.findMemberById( userId );
                }
            } else {
                if ( provider != null ) {
                    member = provider.getFirstMentionMember( this );
                }
            }
            // Without a match a new Member is built from the mention. A provider match is passed
            // the mention through updateMention before it is returned.
            if ( member == null ) {
                member = new Member( context );
                member.setLoader( this );
                member.setMention( item, getBoardName() );
            } else {
                if ( item != null ) {
                    member.updateMention( item );
                }
            }
        }
        return member;
    }

    /**
     * One Member per mention of the feed board, in mention order. Each is a provider match updated
     * with its mention, or a new Member. Null without a feed, and an empty list when the board has
     * no mentions.
     */
    public List<Member> getAttachments() {
        List<Member> ret = null;
        if ( entry != null
                && entry.getBoard() != null ) {
            ret = new ArrayList<Member>();
            if ( entry.getBoard().getMentionsCount() > 0 ) {
                for ( BelrazoMessages.BoardMention item : entry.getBoard().getMentionsList() ) {
                    Member member = null;
                    BelrazoMessages.UserInfo user = null;
                    String userId = null;
                    if ( item.hasUser() ) {
                        user = item.getUser();
                        userId = user.getId();
                        if ( provider != null ) {
                            member = provider.findMemberById( userId );
                        }
                    } else {
                        if ( provider != null ) {
                            // Mentions without a user are matched by their own sequence here,
                            // where getAttachment asks for the provider's first mention member.
                            member = provider.findMentionMember( this, item.getSequence() );
                        }
                    }
                    if ( member == null ) {
                        member = new Member( context );
                        member.setLoader( this );
                        member.setMention( item, getBoardName() );
                    } else {
                        if ( item != null ) {
                            member.updateMention( item );
                        }
                    }
                    if ( member != null ) {
                        ret.add( member );
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Uses the raw type, so a pin of an email feed gives false, and the email getters then return
     * null.
     */
    public boolean isEmailReceive() {
        BinderTypes.FeedType feedType = getFeedType();
        return feedType != null
                && feedType == BinderTypes.FeedType.FEED_EMAIL_RECEIVE;

    }

    /**
     * Email fields come from the current resource, which for an email feed is the board's first
     * file or the provider's stored copy of it.
     */
    public String getEmailSender() {
        if ( isEmailReceive() ) {
            BelrazoMessages.FileInfo fileInfo = getCurrentResource();
            return fileInfo != null ? fileInfo.getEmailFrom() : null;
        }
        return null;
    }

    public String getEmailRecipient() {
        if ( isEmailReceive() ) {
            BelrazoMessages.FileInfo fileInfo = getCurrentResource();
            return fileInfo != null ? fileInfo.getEmailTo() : null;
        }
        return null;
    }

    public String getEmailBody() {
        if ( isEmailReceive() ) {
            BelrazoMessages.FileInfo fileInfo = getCurrentResource();
            return fileInfo != null ? fileInfo.getEmailBody() : null;
        }
        return null;
    }

    /**
     * Lists the email's other files: every board file whose sequence differs from the first
     * file's. Null unless the feed is an email feed with at least one board file.
     */
    public List<BoardPage> getRelatedResources() {
        List<BoardPage> list = null;
        if ( entry != null && entry.hasBoard() && entry.getBoard().getFilesCount() >= 1 ) {
            if ( isEmailReceive() ) {
                list = new ArrayList<>();
                BelrazoMessages.FileInfo firstItem = entry.getBoard().getFiles( 0 );
                for ( BelrazoMessages.FileInfo src : entry.getBoard().getFilesList() ) {
                    if ( src.getSequence() != firstItem.getSequence() ) {
                        BelrazoMessages.FileInfo info = null;
                        // Each file is resolved through the provider and skipped when that gives
                        // null. Without a provider the list is empty even when the board has
                        // several files.
                        info = provider != null ? provider.findFile( src.getSequence() ) : null;
                        if ( info != null ) {
                            BoardPage page = null;
                            page = new BoardPage( context );
                            page.setLoader( this );
                            page.setResource( info, entry.getBoard().getId() );
                            list.add( page );
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Null unless this is an email feed with a board and a provider, and the sequence is positive,
     * so 0 never reaches the provider.
     */
    public PageGroupItem getEmailPageGroupItem( long sequence ) {
        return entry != null && entry.hasBoard() && isEmailReceive() && sequence > 0 && provider != null
               ? provider.getPageGroupItem( sequence ) : null;
    }

    @Override
    public PageGroupItem getRecordById( long pageId ) {
        return null;
    }

    public CommentResource getFirstBoardItem() {
        CommentResource item = null;

        if ( provider != null ) {
            // A provider's to-do comment is returned alone, null included, and the feed is not
            // read.
            item = provider.getFirstTodoComment( this );
        } else {
            // the feed's board holds the to-do with its comment; a board of feeds, where it has one, names the comment first
            if ( entry != null
                    && entry.getBoard() != null ) {
                if ( entry.getBoard().getTodosCount() > 0 ) {
                    BelrazoMessages.ObjectFeed feed = entry.getBoard().getFeedsCount() > 0 ? entry.getBoard().getFeeds( 0 ) : null;
                    // check comment first
                    BelrazoMessages.Comment info = null;
                    if ( feed != null && feed.getBoard() != null
                            && (feed.getBoard().getTodosCount() > 0
                            && feed.getBoard().getTodos( 0 ).getCommentsCount() > 0) ) {
                        // Looks in the feed's first to-do for the comment whose sequence matches
                        // the first comment of the nested feed's first to-do.
                        info = OfflineMerger.findBySequenceOrScan( entry.getBoard().getTodos( 0 ).getCommentsList(), feed.getBoard().getTodos( 0 ).getComments( 0 ).getSequence() );
                    }

                    // if no comment, then check others
                    if ( info == null ) {
                        // return the first todo info
                        BelrazoMessages.BoardTodo todo = entry.getBoard().getTodos( 0 );
                        if ( todo.getCommentsCount() > 0 ) {
                            info = todo.getComments( 0 );
                        }
                    }

                    if ( info != null ) {
                        item = new CommentResource( context );
                        item.bind( this, this );
                        // Bound with page sequence 0, like the board comment in getBoardComment.
                        item.bindComment( info, getBoardName(), 0 );
                    }
                }
            }
        }

        return item;
    }

    /**
     * Raw type only, so a pin of a folder feed gives false, and getFolderName then returns null.
     */
    public boolean isFolderFeed() {
        BinderTypes.FeedType feedType = getFeedType();
        return feedType
                != null
                && (feedType == BinderTypes.FeedType.FEED_FOLDER_CREATE
                || feedType == BinderTypes.FeedType.FEED_FOLDER_DELETE
                || feedType == BinderTypes.FeedType.FEED_FOLDER_RECYCLE
                || feedType == BinderTypes.FeedType.FEED_FOLDER_RENAME);
    }

    public String getLatestName() {
        String title = null;
        if ( entry != null && entry.getBoard() != null ) {
            BelrazoMessages.BoardInfo boardInfo = entry.getBoard();
            BelrazoMessages.BoardPageGroup found = null;
            // Keeps the last top-level page group, so the last one in list order wins.
            for ( BelrazoMessages.BoardPageGroup pg : boardInfo.getPageGroupsList() ) {
                found = pg;
            }

            if ( found == null ) {
                // Loop through level 1-n folders
                boolean stop = false;
                // Folders are walked only when there are no top-level groups. A folder with direct
                // page groups stops the walk with its first group. Otherwise findLeafItem searches
                // below it and the walk goes on, so a later folder's result, null included,
                // replaces an earlier one. Folder A with only leaf X, then folder B with nothing,
                // gives null.
                for ( BelrazoMessages.BoardPageGroup group : boardInfo.getFoldersList() ) {
                    Iterator<BelrazoMessages.BoardPageGroup> iterator = group.getPageGroupsList().iterator();
                    if ( iterator.hasNext() ) {
                        found = iterator.next();
                        stop = true;
                    }
                    if ( stop ) {
                        break;
                    }
                    found = findLeafItem( group );
                }
            }
            if ( found != null ) {
                title = found.getName();
            }
        }
        return title;
    }

    /**
     * Follows only the first child at each level until it meets a child with page groups, then
     * returns that child's first group. Later siblings are never visited, and the result is null
     * when the chain of first children ends without one.
     */
    private BelrazoMessages.BoardPageGroup findLeafItem ( BelrazoMessages.BoardPageGroup group ) {
        BelrazoMessages.BoardPageGroup found = null;
        if ( group != null ) {
            Iterator<BelrazoMessages.BoardPageGroup> iterator = group.getChildrenList().iterator();
            if ( iterator.hasNext() ) {
                BelrazoMessages.BoardPageGroup subgroup = iterator.next();
                Iterator<BelrazoMessages.BoardPageGroup> iterator2 = subgroup.getPageGroupsList().iterator();
                if ( iterator2.hasNext() ) {
                    found = iterator2.next();
                } else {
                    found = findLeafItem( subgroup );
                }
            }
        }
        return found;
    }

    /**
     * The last entry of getFolderPath, the last name the depth-first walk adds. Each of the up to
     * three getFolderPath calls here rebuilds the list and asks the provider again.
     */
    public String getFolderName() {
        return isFolderFeed() && getFolderPath() != null
                && getFolderPath().size() > 0 ? getFolderPath().get( getFolderPath().size() - 1 ) : null;
    }

    /**
     * Flattens the folder tree depth first: each top folder, then each child followed by all of
     * that child's descendants. Null when the board has no folders.
     */
    public List<String> getFolderPath() {
        List<String> path = null;
        if ( entry != null
                && entry.getBoard() != null
                && entry.getBoard().getFoldersCount() != 0 ) {
            path = new ArrayList<String>();
            // Loop through level 1-n folders
            for ( BelrazoMessages.BoardPageGroup group : entry.getBoard().getFoldersList() ) {
                // title from provider if any. otherwise, title from feed
                String title = null;
                PageNode node = null;
                if ( provider != null ) {
                    // A non-empty name from the provider's node is preferred; otherwise the feed's
                    // own group name is used, even when it is empty.
                    node = provider.findPageNode( group.getSequence() );
                    if ( node != null ) {
                        title = node.getName();
                    }
                }
                if ( StringUtils.isNotEmpty( title ) ) {
                    path.add( title );
                } else {
                    path.add( group.getName() );
                }
                // loop through sub folders
                for ( BelrazoMessages.BoardPageGroup sub : group.getChildrenList() ) {
                    // title from provider if any. otherwise, title from feed
                    title = null;
                    node = null;
                    if ( provider != null ) {
                        node = provider.findPageNode( sub.getSequence() );
                        if ( node != null ) {
                            title = node.getName();
                        }
                    }
                    if ( StringUtils.isNotEmpty( title ) ) {
                        path.add( title );
                    } else {
                        path.add( sub.getName() );
                    }
                    // collectPath adds the child's descendants, not the child itself. Folder A
                    // with child B, whose own child is C, gives A, B, C.
                    collectPath( sub, sub, path );
                }
            }
        }

        return path;
    }

    /**
     * A pre-order walk: each child's name is added before the names of its own children.
     */
    private void collectPath( BelrazoMessages.BoardPageGroup parent, BelrazoMessages.BoardPageGroup current, List<String> path ) {
        if ( parent != null ) {
            // loop through sub folders
            for ( BelrazoMessages.BoardPageGroup sub : parent.getChildrenList() ) {
                // title from provider if any. otherwise, title from feed
                if ( path != null ) {
                    // Same naming rule as getFolderPath. With a null path the tree is still
                    // walked, but nothing is added.
                    String title = null;
                    PageNode node = null;
                    if ( provider != null ) {
                        node = provider.findPageNode( sub.getSequence() );
                        if ( node != null ) {
                            title = node.getName();
                        }
                    }
                    if ( StringUtils.isNotEmpty( title ) ) {
                        path.add( title );
                    } else {
                        path.add( sub.getName() );
                    }
                }

                collectPath( sub, sub, path );
            }
        }
    }

    /**
     * Builds the full page item list, where the provider's stored items take precedence, and reads
     * the first one. Null without a board or without pages.
     */
    public BinderTypes.PageType getPageType() {
        List<PageItem> firstItemList = getResourceItems();
        PageItem pageItem = firstItemList == null ? null
                : firstItemList.size() < 1 ? null
                : firstItemList.get( 0 );
        return pageItem == null ? null : pageItem.getPageType();
    }

    /**
     * Raw type only, so a pin of a to-do feed gives false. getFirstPageItem resolves pins itself.
     */
    public boolean isTodoFeed() {
        BinderTypes.FeedType feedType = getFeedType();
        return isTodoType( feedType );
    }

    /**
     * Needs a feed board, because without one the resolved type is FEED_INVALID. A pin whose first
     * page has comments also counts.
     */
    public boolean isPageComment() {
        BinderTypes.FeedType feedType = null;
        feedType = getEffectiveFeedType();

        return feedType == BinderTypes.FeedType.FEED_PAGES_COMMENT;
    }

    public boolean isTodoType( BinderTypes.FeedType type ) {
        return type != null
                && (type == BinderTypes.FeedType.FEED_TODO_CREATE
                || type == BinderTypes.FeedType.FEED_TODO_CREATE_WITH_RESOURCE
                || type == BinderTypes.FeedType.FEED_TODO_UPDATE
                || type == BinderTypes.FeedType.FEED_TODO_DELETE
                || type == BinderTypes.FeedType.FEED_TODO_ASSIGN
                || type == BinderTypes.FeedType.FEED_TODO_COMMENT
                || type == BinderTypes.FeedType.FEED_TODO_ATTACHMENT
                || type == BinderTypes.FeedType.FEED_TODO_DUE_DATE
                || type == BinderTypes.FeedType.FEED_TODO_COMPLETE
                || type == BinderTypes.FeedType.FEED_TODO_REOPEN
                || type == BinderTypes.FeedType.FEED_TODO_DUE_DATE_ARRIVE);
    }

    public BoardItem getFirstPageItem() {
        BoardItem item = null;
        if ( entry != null
                && entry.hasBoard() ) {
            if ( entry.getBoard().getTodosCount() >= 1 ) {
                BinderTypes.FeedType feedType = getFeedType();
                if ( feedType == BinderTypes.FeedType.FEED_PIN ) {
                    feedType = getEffectiveFeedType();
                }
                if ( isTodoType( feedType ) ) {
                    BelrazoMessages.BoardTodo pageElement = entry.getBoard().getTodos( 0 );
                    if ( provider != null ) {
                        // The provider's stored to-do is matched by sequence and client uuid.
                        item = provider.findTodoItem( pageElement.getSequence(), pageElement.getClientUuid() );
                    }

                    if ( item != null ) {
                        // The feed's copy replaces the stored one only when its revision is equal
                        // or newer. Revision 5 against a stored 4 replaces it; 3 against 4 keeps
                        // the stored to-do.
                        if ( pageElement.getRevision() >= item.getTodo().getRevision() ) {
                            item.replaceItem( pageElement );
                        }
                    } else {
                        item = new BoardItem( context );
                        // A to-do the provider lacks is built fresh, with this item as both of its
                        // sources and the feed board's id.
                        item.setSources( this, this, entry.getBoard().getId() );
                        item.setItem( pageElement );
                    }
                }
            }
        }
        return item;
    }

    /**
     * Raw type only; a pin of a session feed is not a session here, so every session getter below
     * returns its default.
     */
    public boolean isSession() {
        BinderTypes.FeedType feedType = getFeedType();
        return feedType
                != null && (feedType == BinderTypes.FeedType.FEED_SESSION_END
                || feedType == BinderTypes.FeedType.FEED_SESSION_RECORDING_READY
                || feedType == BinderTypes.FeedType.FEED_SESSION_SCHEDULE
                || feedType == BinderTypes.FeedType.FEED_SESSION_START
                || feedType == BinderTypes.FeedType.FEED_SESSION_CANCEL
                || feedType == BinderTypes.FeedType.FEED_SESSION_RESCHEDULE
                || feedType == BinderTypes.FeedType.FEED_SESSION_RENAME);
    }

    public String getSessionTitle() {
        if ( isSession()
                && entry != null
                && entry.hasBoard()
                && entry.getBoard().getSessionsCount() > 0 ) {
            BelrazoMessages.SessionEntry sessionEntry = entry.getBoard().getSessions( 0 );
            if ( sessionEntry != null ) {
                // For an open session the topic comes from the first nested feed's first session,
                // not from this feed's own entry. A closed one uses its own entry.
                if ( sessionEntry.getOpen() ) {
                    return entry.getBoard().getFeeds( 0 ).getBoard().getSessions( 0 ).getSession().getTopic();
                } else {
                    return sessionEntry.getSession().getTopic();
                }
            }
        }
        return null;
    }

    public String getSessionKey() {
        if ( isSession()
                && entry != null
                && entry.hasBoard()
                && entry.getBoard().getSessionsCount() > 0 ) {
            BelrazoMessages.SessionInfo sessionInfo = entry.getBoard().getSessions( 0 ).getSession();
            if ( sessionInfo != null ) {
                return sessionInfo.getSessionKey();
            }
        }
        return null;
    }

    /**
     * Reads the first session of the feed board. Non-session feeds, and feeds without sessions,
     * give 0.
     */
    public long getSessionStart() {
        long value = 0;

        if ( isSession()
                && entry != null
                && entry.hasBoard()
                && entry.getBoard().getSessionsCount() > 0 ) {
            BelrazoMessages.SessionInfo sessionInfo = entry.getBoard().getSessions( 0 ).getSession();
            if ( sessionInfo != null ) {
                value = sessionInfo.getStartTime();
            }
        }

        return value;
    }

    /**
     * Same source as getSessionStart: the first session carried by the feed, not the provider's
     * stored copy.
     */
    public long getSessionEnd() {
        long value = 0;

        if ( isSession()
                && entry != null
                && entry.hasBoard()
                && entry.getBoard().getSessionsCount() > 0 ) {
            BelrazoMessages.SessionInfo sessionInfo = entry.getBoard().getSessions( 0 ).getSession();
            if ( sessionInfo != null ) {
                value = sessionInfo.getEndTime();
            }
        }
        return value;
    }

    /**
     * The duration as the feed carries it; 0 for non-session feeds.
     */
    public long getSessionDuration() {
        long value = 0;

        if ( isSession()
                && entry != null
                && entry.hasBoard()
                && entry.getBoard().getSessionsCount() > 0 ) {
            BelrazoMessages.SessionInfo sessionInfo = entry.getBoard().getSessions( 0 ).getSession();
            if ( sessionInfo != null ) {
                value = sessionInfo.getDuration();
            }
        }

        return value;
    }

    /**
     * Only the provider's stored session gives a host. Without a provider or a stored match the
     * result is 0, and the feed's own session is not read for it.
     */
    public long getSessionHostId() {
        long value = 0;

        if ( isSession()
                && entry != null
                && entry.hasBoard()
                && entry.getBoard().getSessionsCount() > 0 ) {
            BelrazoMessages.SessionEntry sessionEntry = entry.getBoard().getSessions( 0 );
            if ( sessionEntry != null && provider != null ) {
                sessionEntry = provider.findSession( sessionEntry.getSequence() );
                if ( sessionEntry != null && sessionEntry.getSession() != null ) {
                    value = sessionEntry.getSession().getHostId();
                }
            }

        }

        return value;
    }

    /**
     * Defaults to SESSION_SCHEDULED for non-session feeds and for feeds without a session entry.
     */
    public BinderTypes.SessionState getSessionState() {
        BinderTypes.SessionState state = BinderTypes.SessionState.SESSION_SCHEDULED;
        if ( isSession()
                && entry != null
                && entry.hasBoard()
                && entry.getBoard().getSessionsCount() > 0 ) {
            BelrazoMessages.SessionEntry sessionEntry = entry.getBoard().getSessions( 0 );
            if ( sessionEntry != null ) {
                BelrazoMessages.SessionEntry storedEntry = null;
                if ( provider != null ) {
                    storedEntry = provider.findSession( sessionEntry.getSequence() );
                }
                // The provider's stored state wins over the feed's copy. Either one is mapped by
                // its enum number through fromNumber.
                if ( storedEntry != null && storedEntry.getSession() != null ) {
                    state = BinderTypes.SessionState.fromNumber( storedEntry.getSession().getState().getNumber() );
                } else {
                    state = BinderTypes.SessionState.fromNumber( sessionEntry.getSession().getState().getNumber() );
                }
            }
        }
        return state;
    }

    /**
     * Defaults to true. Only a stored session from the provider can report the session as closed.
     */
    public boolean isSessionOpen() {
        if ( isSession()
                && entry != null
                && entry.hasBoard()
                && entry.getBoard().getSessionsCount() > 0 ) {
            BelrazoMessages.SessionEntry sessionEntry = entry.getBoard().getSessions( 0 );
            if ( sessionEntry != null && provider != null ) {
                BelrazoMessages.SessionEntry storedEntry = provider.findSession( sessionEntry.getSequence() );
                if ( storedEntry != null && storedEntry.getSession() != null ) {
                    return storedEntry.getOpen();
                }
            }
        }
        return true;
    }

    /**
     * The code as the feed carries it; null for non-session feeds.
     */
    public String getSessionCode() {
        String value = null;
        if ( isSession()
                && entry != null
                && entry.hasBoard()
                && entry.getBoard().getSessionsCount() > 0 ) {
            BelrazoMessages.SessionInfo sessionInfo = entry.getBoard().getSessions( 0 ).getSession();
            if ( sessionInfo != null ) {
                value = sessionInfo.getCode();
            }
        }
        return value;
    }

    public BinderTypes.FeedType getEffectiveFeedType() {
        // Without a feed board the result is FEED_INVALID, whatever the raw type. Non-pin types
        // pass through unchanged.
        BinderTypes.FeedType type = BinderTypes.FeedType.FEED_INVALID;
        if ( entry != null && entry.hasBoard() ) {
            type = getFeedType();
            if ( type == null || type == BinderTypes.FeedType.FEED_PIN ) {
                BelrazoMessages.BoardInfo info = entry.getBoard();
                if ( info.getPagesCount() > 0 ) {
                    BelrazoMessages.BoardPage boardPage = info.getPages( 0 );
                    // A pin is resolved from the board's contents, checked in this order: pages,
                    // to-dos, board comments, then page groups or files. A first page with
                    // comments means a page comment; one without means a page create.
                    if ( boardPage.getCommentsCount() > 0 ) {
                        type = BinderTypes.FeedType.FEED_PAGES_COMMENT;
                    } else {
                        type = BinderTypes.FeedType.FEED_PAGES_CREATE;
                    }
                } else if ( info.getTodosCount() > 0 ) {
                    BelrazoMessages.BoardTodo todo = info.getTodos( 0 );
                    // A to-do without comments leaves the type as FEED_PIN.
                    if ( todo.getCommentsCount() > 0 ) {
                        type = BinderTypes.FeedType.FEED_TODO_COMMENT;
                    }
                } else if ( info.getCommentsCount() > 0 ) {
                    type = BinderTypes.FeedType.FEED_BOARD_COMMENT;
                } else if ( info.getPageGroupsCount() > 0 || info.getFilesCount() > 0 ) {
                    type = BinderTypes.FeedType.FEED_PAGES_CREATE;
                } else {
                    // A pin of an empty board stays FEED_PIN.
                    type = getFeedType();
                }
            }
        }
        return type;
    }

    public void setFeed( BelrazoMessages.ObjectFeed feed ) {
        setEntry( feed );
    }

    public BelrazoMessages.ObjectFeed getFeed() {
        return getEntry();
    }

    public BelrazoMessages.ObjectFeed getFeedObject() {
        return getEntry();
    }

    /**
     * The id of the board the feed happened in; null without a feed board.
     */
    public String getBoardId() {
        return entry != null && entry.hasBoard() ? entry.getBoard().getId() : null;
    }

    /**
     * The server's id of the feed, which is its sequence; 0 until the server has it.
     */
    public long getFeedId() {
        return getSequenceNumber();
    }

    public long getFeedSequence() {
        return getSequenceNumber();
    }

    public BelrazoMessages.FileInfo getResource() {
        return getCurrentResource();
    }

    /**
     * The favorite record the user keeps for this feed, if any.
     */
    public BelrazoMessages.BoardMeta getFavorite() {
        return getBoardMeta();
    }

    /**
     * The record of the user's mention in this feed, if any.
     */
    public BelrazoMessages.ResourceInfo getMentionMe() {
        return getResourceInfo();
    }

    /**
     * A missing feed counts as visible.
     */
    public boolean isHidden() {
        return entry != null && entry.getIsHidden();
    }

    /**
     * The feed still carries a resource to upload.
     */
    public boolean isResource() {
        return isPending();
    }

    public void setHelper( GroupApi helper ) {
        setProvider( helper );
    }

    /**
     * Drops the provider and the tag, so a released item holds no session objects.
     */
    public void release() {
        // The feed, the progress fields and the records stay set, so feed-only lookups still
        // answer after a release.
        clearProvider();
        this.tag = null;
    }

    public long getSequence() {
        return getSequenceNumber();
    }

    public BinderTypes.FeedType getType() {
        return getFeedType();
    }

    /**
     * Pins resolve to the type of the feed they pin.
     */
    public BinderTypes.FeedType getPinnedFeedType() {
        return getEffectiveFeedType();
    }

    /**
     * When the feed happened, as the server stamped it; 0 without a feed.
     */
    public long getTimestamp() {
        return entry != null ? entry.getTimestamp() : 0;
    }

    public boolean isDeleted() {
        return entry != null && entry.getDeleted();
    }

    /**
     * The UI state kept with the feed (its tag), such as the play state of a voice comment.
     */
    public Object getState() {
        return getTag();
    }

    public boolean isFavorite() {
        return hasBoardMeta();
    }

    /**
     * The feed still carries a pending upload.
     */
    public boolean isPending() {
        return entry != null && hasPending();
    }

    /**
     * Nothing of the feed is left to upload.
     */
    public boolean isDispatched() {
        // Also true for a missing feed, since isPending is then false.
        return !isPending();
    }

    /**
     * The server has the feed: it has a sequence.
     */
    public boolean isSent() {
        return getSequenceNumber() > 0;
    }

    /**
     * Not a plain getter: getOverallProgress can raise the stored progress fields.
     */
    public double getProgress() {
        return getOverallProgress();
    }

    /**
     * The upload behind the feed: its file id is the client uuid that the uploaded resource and
     * the page group made for it share. Null without a resource or uuid.
     */
    public BelrazoMessages.UploadInfo getUploadInfo() {
        BelrazoMessages.FileInfo resource = getCurrentResource();
        if ( resource == null || !resource.hasClientUuid() ) {
            return null;
        }
        return BelrazoMessages.UploadInfo.newBuilder().setFileId( resource.getClientUuid() ).build();
    }

    /**
     * Upload and conversion are over; see isDone.
     */
    public boolean isCompleted() {
        return isDone();
    }

    /**
     * Id of the user who made the feed, or null.
     */
    public String getActorId() {
        return entry != null && entry.hasUser() ? entry.getUser().getId() : null;
    }

    /**
     * The feed was made by the signed-in user.
     */
    public boolean isMine() {
        // A missing feed, actor, context or session gives false. The ids are compared exactly.
        String actorId = getActorId();
        return actorId != null && context != null && context.getUserSession() != null
                && actorId.equals( context.getUserSession().getUserId() );
    }

    public URI getActorAvatarUri() {
        // May build a new Member from the feed user when the provider has none.
        Member member = getMember();
        return member != null ? member.getAvatarUri() : null;
    }

    public URI getAvatarUri() {
        return getActorAvatarUri();
    }

    public BoardState getBoardState() {
        return getPageGroup();
    }

    public List<PageItem> getPages() {
        return getResourceItems();
    }

    public PageItem getPage() {
        return getFirstResourceItem();
    }

    public PageItem getFirstResource() {
        return getFirstResourceItem();
    }

    /**
     * Page type of the feed's first page, or null.
     */
    public BinderTypes.PageType getFirstResourceType() {
        PageItem item = getFirstResourceItem();
        return item != null ? item.getPageType() : null;
    }

    public List<PageGroupItem> getPageGroups() {
        return getSubItems();
    }

    public BelrazoMessages.FileInfo getFileInfo() {
        return getCurrentResource();
    }

    public BelrazoMessages.FileInfo getFile() {
        return getCurrentResource();
    }

    public String getFileName() {
        return getResourceFileName();
    }

    public String getName() {
        return getResourceFileName();
    }

    public CommentResource getComment() {
        // To-do comment feeds read the to-do's comment. Every other type goes to getBoardComment,
        // which returns null unless the feed resolves to a board comment, so a page comment feed
        // gets null here.
        return getFeedType() == BinderTypes.FeedType.FEED_TODO_COMMENT ? getFirstBoardItem() : getBoardComment();
    }

    public CommentResource getContent() {
        return getBoardComment();
    }

    public CommentResource getPageComment() {
        return getFirstComment();
    }

    public CommentResource getTodoComment() {
        return getFirstBoardItem();
    }

    public BoardItem getTodo() {
        return getFirstPageItem();
    }

    /**
     * Counts only the board-level comments, not page or to-do comments.
     */
    public int getCommentCount() {
        return entry != null && entry.hasBoard() ? entry.getBoard().getCommentsCount() : 0;
    }

    public List<BoardPage> getEmailAttachments() {
        return getRelatedResources();
    }

    /**
     * Same source and rule as getEmailSender: a raw email feed and its current resource.
     */
    public String getEmailSenderAddress() {
        if ( isEmailReceive() ) {
            BelrazoMessages.FileInfo fileInfo = getCurrentResource();
            return fileInfo != null ? fileInfo.getEmailFrom() : null;
        }
        return null;
    }

    public String getEmailSubject() {
        if ( isEmailReceive() ) {
            BelrazoMessages.FileInfo fileInfo = getCurrentResource();
            return fileInfo != null ? fileInfo.getEmailSubject() : null;
        }
        return null;
    }

    public long getSessionStartTime() {
        return getSessionStart();
    }

    public long getSessionEndTime() {
        return getSessionEnd();
    }

    public String getSessionTopic() {
        return getSessionTitle();
    }

    /**
     * The state comes from the provider's stored session when there is one, otherwise from the
     * feed's copy.
     */
    public boolean isSessionEnded() {
        return isSession() && getSessionState() == BinderTypes.SessionState.SESSION_ENDED;
    }

    /**
     * When the session was scheduled to start; 0 for other feeds.
     */
    public long getScheduledStartTime() {
        BelrazoMessages.SessionInfo sessionInfo = getFeedSession();
        return sessionInfo != null ? sessionInfo.getScheduledStartTime() : 0;
    }

    public long getScheduledEndTime() {
        BelrazoMessages.SessionInfo sessionInfo = getFeedSession();
        return sessionInfo != null ? sessionInfo.getScheduledEndTime() : 0;
    }

    /**
     * Shared by the scheduled time getters: the first session of the feed board for session feeds,
     * otherwise null.
     */
    private BelrazoMessages.SessionInfo getFeedSession() {
        if ( isSession() && entry != null && entry.hasBoard() && entry.getBoard().getSessionsCount() > 0 ) {
            return entry.getBoard().getSessions( 0 ).getSession();
        }
        return null;
    }

    /**
     * The members a relationship feed is about (invited, joined, removed...), in feed order; an
     * empty list when the feed names none.
     */
    public List<Member> getTargetMembers() {
        List<Member> members = new ArrayList<Member>();
        if ( entry != null && entry.hasBoard() ) {
            for ( BelrazoMessages.BoardMember boardMember : entry.getBoard().getMembersList() ) {
                Member member = new Member( context );
                member.setLoader( this );
                // Unlike getGroupMember, deleted members are kept and every member is wrapped,
                // each tied to the board id.
                member.setMember( boardMember, entry.getBoard().getId() );
                members.add( member );
            }
        }
        return members;
    }

    public Member getTargetMember() {
        List<Member> members = getTargetMembers();
        // Builds the whole list to take its first entry; null when the feed names no members.
        return members.isEmpty() ? null : members.get( 0 );
    }

    /**
     * The group of the first member the feed is about that is a group, or null.
     */
    public BelrazoMessages.GroupInfo getTarget() {
        if ( entry != null && entry.hasBoard() ) {
            for ( BelrazoMessages.BoardMember boardMember : entry.getBoard().getMembersList() ) {
                // Deleted members are not skipped here, unlike in getGroupMember.
                if ( boardMember.hasGroup() ) {
                    return boardMember.getGroup();
                }
            }
        }
        return null;
    }
}
