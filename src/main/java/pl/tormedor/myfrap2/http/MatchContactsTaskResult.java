/*
 * Holds one contact-match outcome: the success flag and the friendsmatched and blockedyou counts,
 * built by MatchContactsTask and broadcast in onPostExecute.
 */
package pl.tormedor.myfrap2.http;

class MatchContactsTaskResult
{
    public int friendsmatched;
    public int blockedyou;
    public boolean success;

    public MatchContactsTaskResult(Boolean success, int friendsmatched, int blockedyou)
    {
        this.friendsmatched = friendsmatched;
        this.blockedyou = blockedyou;
        this.success = success;
    }
}
