/*
 * Declares a class with no members.
 */
package pl.tormedor.myfrap2.common;

public class KeyValueSpinnerAdapter {

}
