/*
 * Registration result that exposes an id, a user name and a user code through getters only.
 * toString prints all three.
 */
package pt.beware.wdaa.concierge.Pojos;

public class RegisterRes {
    private int id;
    private String userName;
    private String userCode;

    public int getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserCode() {
        return userCode;
    }

    @Override
    public String toString() {
        return "RegisterRes{id=" + id + ", userName='" + userName + "', userCode='" + userCode + "'}";
    }
}
