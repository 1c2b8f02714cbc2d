/*
 * Stand-in for auth.admin.UTDtuGroup, a terminal (DTU) group returned by
 * the data store client (Admin.getDtuGrpByDtuGID). Not the real product class.
 */
package auth.admin;

/**
 * A group of terminals of one service with one primary terminal.
 */
public class UTDtuGroup {
    String service;
    String gid;
    int primaryIdx;
    String[] dtuCIDs;

    UTDtuGroup(String service, String gid, int primaryIdx, String[] dtuCIDs) {
        this.service = service;
        this.gid = gid;
        this.primaryIdx = primaryIdx;
        this.dtuCIDs = dtuCIDs;
    }

    /**
     * @return the index of the primary terminal in getDtuCIDs()
     */
    public int getPrimaryIdx() {
        return primaryIdx;
    }

    /**
     * @return the terminal ids of the group (a copy)
     */
    public String[] getDtuCIDs() {
        String[] r = new String[dtuCIDs.length];
        System.arraycopy(dtuCIDs, 0, r, 0, dtuCIDs.length);
        return r;
    }
}
