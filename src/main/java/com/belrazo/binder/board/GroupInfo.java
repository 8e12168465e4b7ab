/*
 * Getter-only view of a team: its id, name, owner id, avatar URL, description and archived flag.
 */
package com.belrazo.binder.board;

public interface GroupInfo {
    String getTeamId();

    String getTeamName();

    String getOwnerId();

    String getAvatarUrl();

    String getDescription();

    boolean isArchived();
}
