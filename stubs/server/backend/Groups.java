package backend;

import backend.Backend.User;

/** Groups and their members (filled in next). */
final class Groups {

    private final Backend b;

    Groups(Backend b) {
        this.b = b;
    }

    void renameMember(User u) {
    }

    void dropUser(String userId) {
    }

    boolean setImage(String groupId, String path) {
        return false;
    }
}
