/*
 * Names the account actions a sign-in or registration flow can request.
 */
package pl.tormedor.myfrap2.common;

public enum RegisterAction{
    DO_LOGIN,
    DO_REGISTER,
    PASSWORD_RESET,
    DO_FB_LOGIN,
    DO_GPLUS_LOGIN,
    DO_AUTO_ACCOUNT_CREATE
}
