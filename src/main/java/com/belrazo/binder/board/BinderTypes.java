package com.belrazo.binder.board;

/**
 * The enums of the binder model. Those that mirror a protocol enum keep its constant names, so that
 * valueOf(protoValue.name()) maps one onto the other.
 */
public final class BinderTypes {

    private BinderTypes() {
    }

    /** Access a user has to a binder, lowest first (the order callers compare). */
    public enum AccessLevel {
        BOARD_NO_ACCESS,
        BOARD_READ,
        BOARD_READ_WRITE,
        BOARD_OWNER;
    }

    /** Whether the user is a member of a binder, only invited to it, or has visited it. */
    public enum BoardInvitedState {
        BOARD_MEMBER,
        BOARD_INVITED,
        BOARD_VISITED;
    }

    /** State of a meet session; fromNumber takes the protocol session status number. */
    public enum SessionState {
        SESSION_SCHEDULED,
        SESSION_STARTED,
        SESSION_ENDED;

        public static SessionState fromNumber(int number) {
            for (SessionState value : values()) {
                if (value.ordinal() == number) {
                    return value;
                }
            }
            return null;
        }
    }

    /** Status of a meet session as the server reports it. */
    public enum SessionStatus {
        SESSION_SCHEDULED,
        SESSION_STARTED,
        SESSION_ENDED;
    }

    /** Kind of a binder feed (activity) entry, named as in the protocol. */
    public enum FeedType {
        FEED_INVALID,
        FEED_BOARD_CREATE,
        FEED_BOARD_NAME_CHANGE,
        FEED_BOARD_COMMENT,
        FEED_EMAIL_RECEIVE,
        FEED_PIN,
        FEED_PAGES_CREATE,
        FEED_PAGES_CREATE_WITH_ANNOTATION,
        FEED_PAGES_ANNOTATION,
        FEED_PAGES_UPDATE,
        FEED_PAGES_DELETE,
        FEED_PAGES_COMMENT,
        FEED_PAGES_VIEW,
        FEED_PAGES_MOVE,
        FEED_PAGES_RECYCLE,
        FEED_PAGES_RENAME,
        FEED_FOLDER_CREATE,
        FEED_FOLDER_DELETE,
        FEED_FOLDER_RECYCLE,
        FEED_FOLDER_RENAME,
        FEED_RELATIONSHIP_INVITE,
        FEED_RELATIONSHIP_JOIN,
        FEED_RELATIONSHIP_LEAVE,
        FEED_RELATIONSHIP_DECLINE,
        FEED_RELATIONSHIP_CANCEL,
        FEED_RELATIONSHIP_REMOVE,
        FEED_RELATIONSHIP_CHANGE_ROLE,
        FEED_SESSION_SCHEDULE,
        FEED_SESSION_RESCHEDULE,
        FEED_SESSION_RENAME,
        FEED_SESSION_START,
        FEED_SESSION_END,
        FEED_SESSION_CANCEL,
        FEED_SESSION_RECORDING_READY,
        FEED_TODO_CREATE,
        FEED_TODO_CREATE_WITH_RESOURCE,
        FEED_TODO_UPDATE,
        FEED_TODO_DELETE,
        FEED_TODO_ASSIGN,
        FEED_TODO_COMMENT,
        FEED_TODO_ATTACHMENT,
        FEED_TODO_DUE_DATE,
        FEED_TODO_DUE_DATE_ARRIVE,
        FEED_TODO_COMPLETE,
        FEED_TODO_REOPEN;
    }

    /** Kind of a binder page, named as in the protocol. */
    public enum PageType {
        PAGE_TYPE_WHITEBOARD,
        PAGE_TYPE_NOT_SUPPORTED,
        PAGE_TYPE_IMAGE,
        PAGE_TYPE_WEB,
        PAGE_TYPE_VIDEO,
        PAGE_TYPE_AUDIO,
        PAGE_TYPE_PDF,
        PAGE_TYPE_URL,
        PAGE_TYPE_NOTE,
        PAGE_TYPE_DESKTOPSHARE;
    }

    /** Whether a meet participant has joined or is still being called. */
    public enum ParticipantStatus {
        JOINED,
        WAIT_FOR_RESPONSE,
        NO_RESPONSE;
    }

    /** Play state of a shared video page, named as in the protocol. */
    public enum ContentState {
        VIDEO_PLAYING;
    }

    /** Recording state of a meet; fromNumber takes the protocol recording status number. */
    public enum RecordingStatus {
        RECORDING_STARTED,
        RECORDING_PAUSED,
        RECORDING_RESUMED;

        public static RecordingStatus fromNumber(int number) {
            for (RecordingStatus value : values()) {
                if (value.ordinal() == number) {
                    return value;
                }
            }
            return null;
        }
    }

    /** What changed in a roster entry. */
    public enum UpdateType {
        UpdatedTypeAudio,
        UpdatedTypeTelephonyJoinStateChanged,
        UpdatedTypeVoipJoinStateChanged;
    }

    /** Desktop share state of a page, named as in the protocol. */
    public enum DsStatus {
        DS_STOPPED,
        DS_STARTED;
    }

    /** Kind of a binder resource, named as in the protocol. */
    public enum ResourceType {
        BOARD_RESOURCE_BOARD_AS_PDF,
        BOARD_RESOURCE_SESSION_AS_VIDEO;
    }

    /** Kind of a group, named as in the protocol. */
    public enum GroupType {
        GROUP_TYPE_ORG,
        GROUP_TYPE_TEAM;
    }

    /** Platform of a desktop client, named as in the protocol. */
    public enum OsType {
        OS_TYPE_WINDOWS_XP,
        OS_TYPE_WINDOWS_VISTA,
        OS_TYPE_WINDOWS_7,
        OS_TYPE_WINDOWS_8,
        OS_TYPE_MAC,
        OS_TYPE_CLOUD;
    }

    /** Kind of a page element, read from the element's type attribute value. */
    public enum ElementType {
        PAGE_ELEMENT_TYPE_UNDEFINED(0),
        PAGE_ELEMENT_TYPE_AUDIO_TAG(1),
        PAGE_ELEMENT_TYPE_TEXT_TAG(2);

        private final int value;

        ElementType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static ElementType fromValue(int value) {
            for (ElementType item : values()) {
                if (item.value == value) {
                    return item;
                }
            }
            return null;
        }
    }

    /** Result of looking up an email address: a registered user or not; getValue/fromValue carry it in a map. */
    public enum ContactStatus {
        CONTACT_NORMAL(0),
        EMAIL_CONTACT_REGISTERED(1),
        EMAIL_CONTACT_UNREGISTERED(2);

        private final int value;

        ContactStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static ContactStatus fromValue(int value) {
            for (ContactStatus item : values()) {
                if (item.value == value) {
                    return item;
                }
            }
            return null;
        }
    }

    /** Kind of an entry in a desktop agent's file tree, named as the agent reports it. */
    public enum PreviewType {
        ENTRY_DRIVE,
        ENTRY_FOLDER,
        ENTRY_FILE;
    }

    /** Kind of a top-level folder of a desktop agent, named as the agent reports it. */
    public enum FolderType {
        ENTRY_DRIVE,
        ENTRY_FOLDER,
        ENTRY_FILE;
    }

    /** Kind of the binder a meet runs in. */
    public enum BinderKind {
    }

    /** Loading state of a page shown in a meet. */
    public enum PageState {
    }
}
