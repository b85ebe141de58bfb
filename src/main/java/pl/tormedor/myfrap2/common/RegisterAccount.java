/*
 * Pairs an account's numeric id with its user name; both are set only in the constructor.
 */
package pl.tormedor.myfrap2.common;

public class RegisterAccount {
    private long user_id;
    private String user_name;

    public RegisterAccount(long user_id, String user_name)
    {
        this.user_id = user_id;
        this.user_name = user_name;
    }
}
