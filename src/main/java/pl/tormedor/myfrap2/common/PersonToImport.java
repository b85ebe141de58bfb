/*
 * Holds one contact to import or match: display name, email and photo URL, stored as given.
 */
package pl.tormedor.myfrap2.common;

public class PersonToImport {
    public String displayname;
    public String email;
    public String photourl;
    public PersonToImport(String displayname, String email, String photourl) {
        this.displayname = displayname;
        this.email = email;
        this.photourl = photourl;
    }
}
