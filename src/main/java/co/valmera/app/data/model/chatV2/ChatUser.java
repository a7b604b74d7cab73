package co.valmera.app.data.model.chatV2;

import java.io.Serializable;

/** A member of a group chat: the user, their role (1 student, 2 parent, 3 tutor) and what they may do in the group. */
public class ChatUser implements Serializable {

    private int userId;
    private int userType;
    private String name;
    private Permissions permissions;

    public ChatUser() {
    }

    public ChatUser(int userId, int userType, String name) {
        this.userId = userId;
        this.userType = userType;
        this.name = name;
    }

    public int getUserId() {
        return userId;
    }

    public int getUserType() {
        return userType;
    }

    public String getName() {
        return name;
    }

    public Permissions getPermissions() {
        return permissions;
    }

    /** canReply 1 may send messages, 0 may only read; isAdmin is a TriState value. */
    public static class Permissions implements Serializable {
        private int canReply;
        private int isAdmin;

        public int getCanReply() {
            return canReply;
        }

        public int getIsAdmin() {
            return isAdmin;
        }
    }
}
