/*
 * Wraps one contact object, which may be a ContactSession, BoardState, Member, MemberEntry or
 * GroupWrapper, and answers name, title, avatar, e-mail and verification queries by testing its
 * runtime type in turn. Kinds it does not recognize fall back to toString. Each item also carries
 * list-row state: selection, section, depth, sort key, a custom name and lazily built children.
 * Static helpers turn names into one- or two-character sort initials, mapping Chinese characters
 * to pinyin initials through a shared formatter that the constructor configures. Equality and
 * hashing go through getTitle and getEmail, except for binders and guests, which compare ids.
 */
package com.belrazo.binder.contacts;

import android.text.TextUtils;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardEntry;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.ContactSession;
import com.belrazo.binder.board.GroupWrapper;
import com.belrazo.binder.board.Member;
import com.belrazo.binder.board.MemberEntry;
import com.belrazo.jhk.R;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class ContactItem<T> implements Cloneable {
    /**
     * Matches a character in the ideograph range from 一 to 龥; getInitials and getFirstLetter test
     * single characters against it to decide whether a pinyin lookup applies.
     */
    private static Pattern chinesePattern = Pattern.compile("[一-龥]+");
    /**
     * One formatter is shared by all items; every constructor call sets its options again, and
     * getFirstLetter reads them.
     */
    private static net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat pinyinFormatter = new net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat();
    /**
     * Matches only ASCII capitals. Callers upper-case the first character before testing, so "a"
     * passes, while digits, symbols and accented letters do not.
     */
    private static Pattern upperCasePattern = Pattern.compile("[A-Z]");

    public static class Address {
        public String address;
    }

    /**
     * Only the first entry is read, by getFirstAddress.
     */
    private List<Address> addresses;
    private boolean selected;
    private String section;
    /**
     * Created lazily by getChildren, and only for items at depth 5.
     */
    private List<ContactItem<T>> children;
    private BinderTypes.ContactStatus contactType;
    private T contact;
    /**
     * Starts at 0; getChildren treats depth 5 as the only level that has children.
     */
    private int depth;
    /**
     * When non-null this overrides getTitle, and so changes equals and hashCode; changing it while
     * the item is a HashSet member or HashMap key leaves the item filed under its old hash.
     */
    private String customName;
    private String sortKey;

    /**
     * The contact may be null, as the no-argument constructor passes; the name getters then give
     * "" and getTitle gives null.
     */
    public ContactItem(T contact) {
        this.contactType = BinderTypes.ContactStatus.EMAIL_CONTACT_UNREGISTERED;
        this.depth = 0;
        this.addresses = new ArrayList();
        setContact(contact);
        // These options apply to the static formatter as a whole, so they are in force for
        // getFirstLetter once any item has been constructed.
        pinyinFormatter.setCaseType(net.sourceforge.pinyin4j.format.HanyuPinyinCaseType.UPPERCASE);
        pinyinFormatter.setToneType(net.sourceforge.pinyin4j.format.HanyuPinyinToneType.WITHOUT_TONE);
        pinyinFormatter.setVCharType(net.sourceforge.pinyin4j.format.HanyuPinyinVCharType.WITH_U_UNICODE);
    }

    public ContactItem() {
        this(null);
    }

    public boolean isBinder() {
        return this.contact != null && (this.contact instanceof GroupWrapper);
    }

    public T getContact() {
        return this.contact;
    }

    public void setContact(T contact) {
        this.contact = contact;
    }

    /**
     * Unlike getDisplayName, this prefers display names. A ContactSession or MemberEntry with no
     * usable name gives the localized "Unknown", while a Member gives "".
     */
    public String getName() {
        if (this.contact == null) {
            return "";
        }
        if (this.contact instanceof ContactSession) {
            return getContactName((ContactSession) this.contact);
        }
        if (this.contact instanceof BoardState) {
            return ((BoardState) this.contact).getBoardName();
        }
        if (this.contact instanceof Member) {
            return getUserName((Member) this.contact);
        }
        if (this.contact instanceof MemberEntry) {
            return getMemberName((MemberEntry) this.contact);
        }
        if (this.contact instanceof GroupWrapper) {
            return ((GroupWrapper) this.contact).getGroupName();
        }
        return this.contact.toString();
    }

    /**
     * When first and last name are both empty, the account name becomes the only part and the
     * missing second part adds '#': name "joe" gives "J#". First name "" with last name "smith"
     * gives "#S".
     */
    public static String getSortLetter(Member contact) {
        if (contact == null) {
            return null;
        }
        String firstName = contact.getFirstName();
        String lastName = contact.getLastName();
        return (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) ? getInitials(contact.getName(), null) : getInitials(firstName, lastName);
    }

    /**
     * Prefers the first name, where getName prefers the display name: a Member with first name
     * "Ann" and display name "Ann Lee" gives "Ann" here. BoardState and GroupWrapper give their
     * own names unchanged.
     */
    public String getDisplayName() {
        if (this.contact == null) {
            return "";
        }
        if (this.contact instanceof ContactSession) {
            return firstNonEmptyName((ContactSession) this.contact);
        }
        if (this.contact instanceof BoardState) {
            return ((BoardState) this.contact).getBoardName();
        }
        if (this.contact instanceof Member) {
            return firstNonEmptyName((Member) this.contact);
        }
        if (this.contact instanceof MemberEntry) {
            return firstNonEmptyName((MemberEntry) this.contact);
        }
        if (this.contact instanceof GroupWrapper) {
            return ((GroupWrapper) this.contact).getGroupName();
        }
        return this.contact.toString();
    }

    /**
     * Order is first name, last name, e-mail, then display name; "" when all are empty.
     */
    private static String firstNonEmptyName(ContactSession contact) {
        if (contact == null) {
            return "";
        }
        String email = contact.getFirstName();
        if (TextUtils.isEmpty(email)) {
            email = contact.getLastName();
        }
        if (TextUtils.isEmpty(email)) {
            email = contact.getEmail();
        }
        if (TextUtils.isEmpty(email)) {
            email = contact.getDisplayName();
        }
        if (TextUtils.isEmpty(email)) {
            return "";
        }
        return email;
    }

    /**
     * The order is first name, last name, account name, then display name; "" when all are empty.
     */
    private static String firstNonEmptyName(Member member) {
        if (member == null) {
            return "";
        }
        String firstName = member.getFirstName();
        if (TextUtils.isEmpty(firstName)) {
            firstName = member.getLastName();
        }
        if (TextUtils.isEmpty(firstName)) {
            firstName = member.getName();
        }
        if (TextUtils.isEmpty(firstName)) {
            firstName = member.getDisplayName();
        }
        if (TextUtils.isEmpty(firstName)) {
            return "";
        }
        return firstName;
    }

    /**
     * Uses the same order as the Member version.
     */
    private static String firstNonEmptyName(MemberEntry memberEntry) {
        if (memberEntry == null) {
            return "";
        }
        String firstName = memberEntry.getFirstName();
        if (TextUtils.isEmpty(firstName)) {
            firstName = memberEntry.getLastName();
        }
        if (TextUtils.isEmpty(firstName)) {
            firstName = memberEntry.getName();
        }
        if (TextUtils.isEmpty(firstName)) {
            firstName = memberEntry.getDisplayName();
        }
        if (TextUtils.isEmpty(firstName)) {
            return "";
        }
        return firstName;
    }

    /**
     * Display name, then e-mail, then the localized "Unknown"; never empty.
     */
    public static String getContactName(ContactSession contact) {
        if (contact == null) {
            return "";
        }
        String email = contact.getDisplayName();
        if (TextUtils.isEmpty(email)) {
            email = contact.getEmail();
        }
        if (TextUtils.isEmpty(email)) {
            return BinderApplicationDelegate.getString(R.string.Unknown);
        }
        return email;
    }

    /**
     * A MemberEntry supplies its picture URI. BoardState, GroupWrapper, other kinds and a null
     * contact give null.
     */
    public URI getAvatarUri() {
        if (this.contact == null) {
            return null;
        }
        if (this.contact instanceof ContactSession) {
            return ((ContactSession) this.contact).getAvatarUri();
        }
        if (this.contact instanceof Member) {
            return ((Member) this.contact).getAvatarUri();
        }
        if (this.contact instanceof MemberEntry) {
            return ((MemberEntry) this.contact).getPictureUri();
        }
        return null;
    }

    /**
     * The thumbnail counterpart of getAvatarUri, with the same null cases.
     */
    public URI getAvatarThumbUri() {
        if (this.contact == null) {
            return null;
        }
        if (this.contact instanceof ContactSession) {
            return ((ContactSession) this.contact).getThumbnailUri();
        }
        if (this.contact instanceof Member) {
            return ((Member) this.contact).getThumbnailUri();
        }
        if (this.contact instanceof MemberEntry) {
            return ((MemberEntry) this.contact).getThumbnailUri();
        }
        return null;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * A custom name wins even when there is no contact. Otherwise the title is a kind-specific
     * identifier: the e-mail for a ContactSession, the board uid for a BoardState, and the account
     * name for a Member or MemberEntry. A GroupWrapper falls through to toString.
     */
    public String getTitle() {
        if (this.customName != null) {
            return this.customName;
        }
        if (this.contact == null) {
            return null;
        }
        if (this.contact instanceof ContactSession) {
            return ((ContactSession) this.contact).getEmail();
        }
        if (this.contact instanceof BoardState) {
            return ((BoardState) this.contact).getBoardUid();
        }
        if (this.contact instanceof Member) {
            return ((Member) this.contact).getName();
        }
        if (this.contact instanceof MemberEntry) {
            return ((MemberEntry) this.contact).getName();
        }
        return this.contact.toString();
    }

    /**
     * The address the contact is invited by: a member's email (its title is the name it shows),
     * another item's title (its address).
     */
    public String getInviteAddress() {
        return this.contact instanceof Member ? getEmail() : getTitle();
    }

    /**
     * Only a ContactSession has a description, which is its title; every other kind gives null.
     */
    public String getDescription() {
        if (this.contact instanceof ContactSession) {
            return ((ContactSession) this.contact).getTitle();
        }
        return null;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    /**
     * Gives "" when there are no addresses, when the first entry is null or when its text is
     * empty; later entries are never consulted.
     */
    public String getFirstAddress() {
        if (this.addresses == null || this.addresses.isEmpty()) {
            return "";
        }
        Address address = this.addresses.get(0);
        if (address == null || TextUtils.isEmpty(address.address)) {
            return "";
        }
        return address.address;
    }

    public int getDepth() {
        return this.depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public String getSortKey() {
        return this.sortKey;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    // One initial per part: an A-Z letter, a pinyin initial for a Chinese character, or '#' for an empty part.
    public static String getInitials(String str, String str2) {
        // A part that starts with anything other than a letter A-Z or a Chinese character, such as
        // a digit, adds nothing, so the result has 0 to 2 characters. For example ("anna", "")
        // gives "A#", and ("9lives", "王") gives "W".
        String toUpperCase;
        StringBuilder stringBuilder = new StringBuilder();
        if (TextUtils.isEmpty(str)) {
            stringBuilder.append('#');
        } else {
            toUpperCase = str.substring(0, 1).toUpperCase();
            if (upperCasePattern.matcher(toUpperCase).find()) {
                stringBuilder.append(toUpperCase);
            } else if (chinesePattern.matcher(toUpperCase).find()) {
                stringBuilder.append(getFirstLetter(toUpperCase));
            }
        }
        if (TextUtils.isEmpty(str2)) {
            stringBuilder.append('#');
        } else {
            toUpperCase = str2.substring(0, 1).toUpperCase();
            if (upperCasePattern.matcher(toUpperCase).find()) {
                stringBuilder.append(toUpperCase);
            } else if (chinesePattern.matcher(toUpperCase).find()) {
                stringBuilder.append(getFirstLetter(toUpperCase));
            }
        }
        return stringBuilder.toString();
    }

    // Upper-case pinyin initial of the first convertible Chinese character, or "#".
    public static String getFirstLetter(String str) {
        if (TextUtils.isEmpty(str)) {
            return "#";
        }
        // Leading and trailing spaces are trimmed first. The scan then skips non-Chinese
        // characters until one has a pinyin reading, and takes the first reading in the returned
        // array: " 王小" gives "W". A formatter exception is printed, and the result falls back to
        // "#".
        char[] toCharArray = str.trim().toCharArray();
        String str2 = "#";
        try {
            for (int i = 0; i < toCharArray.length; i++) {
                if (chinesePattern.matcher(Character.toString(toCharArray[i])).find()) {
                    String[] pinyins = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(toCharArray[i], pinyinFormatter);
                    if (pinyins != null && pinyins.length != 0) {
                        return String.valueOf(Character.toUpperCase(pinyins[0].charAt(0)));
                    }
                }
            }
        } catch (net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination e) {
            e.printStackTrace();
        }
        return str2;
    }

    /**
     * Follows the same rule as the Member version: the account name is used only when first and
     * last name are both empty.
     */
    public static String getSortLetter(MemberEntry memberEntry) {
        if (memberEntry == null) {
            return null;
        }
        String firstName = memberEntry.getFirstName();
        String lastName = memberEntry.getLastName();
        return (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) ? getInitials(memberEntry.getName(), null) : getInitials(firstName, lastName);
    }

    /**
     * A guest shows its group name instead of a personal name. For others the display name is
     * tried, then the account name, and "" is returned when both are empty.
     */
    public static String getUserName(Member contact) {
        if (contact == null) {
            return "";
        }
        if (contact.isGuest()) {
            return contact.getGroupName();
        }
        String displayName = contact.getDisplayName();
        if (TextUtils.isEmpty(displayName)) {
            displayName = contact.getName();
        }
        if (TextUtils.isEmpty(displayName)) {
            return "";
        }
        return displayName;
    }

    /**
     * A null wrapper gives null rather than "".
     */
    public static String getBinderName(GroupWrapper contact) {
        return contact == null ? null : contact.getGroupName();
    }

    /**
     * Initials come from first and last name, or from the e-mail when both are empty. First name "joe"
     * with last name "555" gives "J", because a digit adds no initial.
     */
    public static String getSortLetter(ContactSession contact) {
        if (contact == null) {
            return null;
        }
        String firstName = contact.getFirstName();
        String lastName = contact.getLastName();
        return (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) ? getInitials(contact.getEmail(), null) : getInitials(firstName, lastName);
    }

    /**
     * Unlike getContactName, a null entry also gives the localized "Unknown".
     */
    public static String getMemberName(MemberEntry memberEntry) {
        if (memberEntry == null) {
            return BinderApplicationDelegate.getString(R.string.Unknown);
        }
        String displayName = memberEntry.getDisplayName();
        if (TextUtils.isEmpty(displayName)) {
            displayName = memberEntry.getName();
        }
        if (TextUtils.isEmpty(displayName)) {
            return BinderApplicationDelegate.getString(R.string.Unknown);
        }
        return displayName;
    }

    /**
     * The board description is the first part and the title the second; the alias is used alone
     * only when both are empty. An empty description with title "plans" gives "#P".
     */
    public static String getSortLetter(BoardEntry contact) {
        if (contact == null) {
            return null;
        }
        String boardDescription = contact.getBoardDescription();
        String boardTitle = contact.getBoardTitle();
        return (TextUtils.isEmpty(boardDescription) && TextUtils.isEmpty(boardTitle)) ? getInitials(contact.getBoardAlias(), null) : getInitials(boardDescription, boardTitle);
    }

    /**
     * ContactSession and MemberEntry yield their user id; null for other kinds or no
     * contact.
     */
    public String getEmail() {
        String str = null;
        if (this.contact != null) {
            if (this.contact instanceof ContactSession) {
                str = ((ContactSession) this.contact).getUserId();
            } else if (this.contact instanceof Member) {
                str = ((Member) this.contact).getEmail();
            } else if (this.contact instanceof MemberEntry) {
                str = ((MemberEntry) this.contact).getUserId();
            }
        }
        return str;
    }

    @Override
    public Object clone() {
        Object obj = null;
        try {
            obj = super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public String getSection() {
        return this.section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    /**
     * At depth 5 the same list is returned on every call, created on first use; any other depth,
     * including the default 0, gives null, so callers must check.
     */
    public List<ContactItem<T>> getChildren() {
        if (this.depth == 5) {
            if (this.children == null) {
                this.children = new ArrayList();
            }
            return this.children;
        } else {
            return null;
        }
    }

    /**
     * Each kind has its own test: the current-user flag for ContactSession, the verified flag for
     * Member, and matchesSearch() for MemberEntry.
     */
    public boolean isVerified() {
        boolean z = false;
        if (this.contact == null) {
            return false;
        }
        if (this.contact instanceof ContactSession) {
            z = ((ContactSession) this.contact).isCurrentUser();
        } else if (this.contact instanceof Member) {
            z = ((Member) this.contact).isVerified();
        } else if (this.contact instanceof MemberEntry) {
            z = ((MemberEntry) this.contact).matchesSearch();
        }
        return z;
    }

    /**
     * Gives false for a null contact and for any kind other than Member.
     */
    public boolean isGuest() {
        return (this.contact instanceof Member) && ((Member) this.contact).isGuest();
    }

    // Binders and guests match by id; other contacts by title, and by e-mail when the title is empty.
    @Override
    public boolean equals(Object obj) {
        boolean z = false;
        boolean equals;
        if (this == obj) {
            z = true;
        } else if (!(obj instanceof ContactItem)) {
            z = false;
        } else if (((ContactItem) obj).isBinder()) {
            if (isBinder()) {
                // Two binders match when their group ids are equal.
                z = ((GroupWrapper) ((ContactItem) obj).getContact()).getGroupId().equals(((GroupWrapper) this.contact).getGroupId());
            } else if (isGuest()) {
                // When the other item is a binder and this one a guest, the binder's group id is
                // compared with the guest's member id.
                z = ((GroupWrapper) ((ContactItem) obj).getContact()).getGroupId().equals(((Member) this.contact).getMemberId());
            } else {
                z = false;
            }
        } else if (((ContactItem) obj).isGuest()) {
            if (isBinder()) {
                // When the other item is a guest and this one a binder, the guest's group id is
                // compared with the binder's group id, and TextUtils.equals accepts nulls on
                // either side.
                z = TextUtils.equals(((Member) ((ContactItem) obj).getContact()).getGroupId(), ((GroupWrapper) this.contact).getGroupId());
            } else if (isGuest()) {
                z = ((Member) ((ContactItem) obj).getContact()).getMemberId() == ((Member) this.contact).getMemberId();
            } else {
                z = false;
            }
        } else {
            ContactItem contactItem = (ContactItem) obj;
            String title = getTitle();
            String title2 = contactItem.getTitle();
            String str = title;
            String email;
            if (TextUtils.isEmpty(title)) {
                email = getEmail();
            } else {
                email = null;
            }
            String str2 = title2;
            String otherEmail;
            if (TextUtils.isEmpty(title2)) {
                otherEmail = contactItem.getEmail();
            } else {
                otherEmail = null;
            }
            if (str != null) {
                equals = str.equalsIgnoreCase(str2);
            } else {
                equals = str2 == null;
            }
            if (equals) {
                if (email != null) {
                    equals = email.equals(otherEmail);
                } else {
                    equals = otherEmail == null;
                }
                if (equals) {
                    z = true;
                }
            }
        }
        return z;
    }

    @Override
    public int hashCode() {
        // Mirrors the title branch of equals: the lower-cased title hash times 31, plus the e-mail
        // hash only when the title is empty. Title "Bob" gives "bob".hashCode() * 31; an empty
        // title with e-mail "e" gives "e".hashCode().
        int hashCode;
        int i = 0;
        String title = getTitle();
        String email;
        String str2;
        if (TextUtils.isEmpty(title)) {
            email = getEmail();
            str2 = null;
        } else {
            str2 = title;
            email = null;
        }
        if (str2 != null) {
            // equals() compares titles ignoring case
            hashCode = str2.toLowerCase(Locale.ROOT).hashCode();
        } else {
            hashCode = 0;
        }
        hashCode *= 31;
        if (email != null) {
            i = email.hashCode();
        }
        return hashCode + i;
    }
}
