/*
 * Plain data holder for one group: its local and server ids, name, owner, member list and the
 * request code still to be sent.
 */
package solutions.safecom.securemessenger.model;

import org.json.JSONArray;

/**
 * One row of the groups table. A group id below 0 means not stored and the name starts as "";
 * the server group id stays null until the server answers. operation is the group request
 * code (0 create, 1 details, 2 add, 3 remove, 4 admin, 5 rename) and is not stored.
 */
public class GroupModel {
    int groupId = -1;
    String serverGroupId;
    String groupName = "";
    String owner;
    /**
     * The setter stores the array it is given, not a copy, so later changes to that array show
     * through getMembers.
     */
    JSONArray members;
    /**
     * operation starts at 0, which is the create code, so a model whose operation is never set
     * reads as a create request.
     */
    int operation;

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getServerGroupId() {
        return serverGroupId;
    }

    public void setServerGroupId(String serverGroupId) {
        this.serverGroupId = serverGroupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public JSONArray getMembers() {
        return members;
    }

    public void setMembers(JSONArray members) {
        this.members = members;
    }

    public int getOperation() {
        return operation;
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }
}
