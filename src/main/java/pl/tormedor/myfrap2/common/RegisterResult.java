/*
 * Collects the outcome of the account action in ActionCode, fixed at construction. It starts as a
 * failure with user id 0 and an empty account list; the other fields start null.
 */
package pl.tormedor.myfrap2.common;

import java.util.ArrayList;
import java.util.List;

public class RegisterResult {
    public String Sessionkey;
    public String Message;
    public String Password;
    public boolean Success;
    public Long UserId;
    public String UserName;
    public String Action;
    public String UserEmail;
    public String FbHeadicon;
    public String Uid;
    public final RegisterAction ActionCode;
    public List<RegisterAccount> Users;
    public RegisterResult(RegisterAction ActionCode)
    {
        Users = new ArrayList<>();
        Success = false;
        UserId = 0L;
        this.ActionCode = ActionCode;
    }

}
