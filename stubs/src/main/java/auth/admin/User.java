/*
 * Stand-in for auth.admin.User, the user status record returned by the
 * data store client (Admin.getUstatus). Not the real product class.
 */
package auth.admin;

/**
 * The recorded status of one user (token).
 */
public class User {
    String id;
    int status;             // 0 never, 1 insert, 2 remove
    long createTime;
    long lastTime;
    String lastDesktopId;

    User(String id, int status, long createTime, long lastTime,
         String lastDesktopId) {
        this.id = id;
        this.status = status;
        this.createTime = createTime;
        this.lastTime = lastTime;
        this.lastDesktopId = lastDesktopId;
    }

    /**
     * A copy of this record.
     */
    User copy() {
        return new User(id, status, createTime, lastTime, lastDesktopId);
    }

    /**
     * @return the terminal id of the last event
     */
    public String getLastDesktopId() {
        return lastDesktopId;
    }

    /**
     * @return the user (token) id
     */
    public String getId() {
        return id;
    }

    /**
     * @return 0 never, 1 insert, 2 remove
     */
    public int getStatus() {
        return status;
    }

    /**
     * @return the time the user was first recorded
     */
    public long getCreateTime() {
        return createTime;
    }

    /**
     * @return the time of the last event
     */
    public long getLastTime() {
        return lastTime;
    }
}
