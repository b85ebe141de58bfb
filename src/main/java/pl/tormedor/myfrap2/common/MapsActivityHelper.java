/*
 * Holds app-wide static state: a set of cluster index strings, a map of MyFriend entries keyed by
 * string, and the current profile. Its methods search the map's values. Because they walk a
 * HashMap, when several entries match, the one returned depends on the map's iteration order, not
 * on insertion or time.
 */
package pl.tormedor.myfrap2.common;

import br.com.mauker.materialsearchview.MaterialSearchView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MapsActivityHelper {
    public static Set<String> mClusterIndex = new HashSet<>();
    public static HashMap<String, MyFriend> mAllFriendsMarkers = new HashMap<>();
    public static MyProfile myProfile = new MyProfile(null);

    public static MyFriend findMyFriendByNumberOrEmail(String remoteNumberOrEmail) {

        for (MyFriend myFriend : mAllFriendsMarkers.values()) {

            // A phone match needs both strings to be at least 6 characters and then either equal
            // or one ending with the other; for example "+48123456789" matches a stored
            // "123456789".
            if (myFriend.phone_number != null && myFriend.phone_number.length() >= 6 && remoteNumberOrEmail.length() >= 6 && (
                    myFriend.phone_number.equals(remoteNumberOrEmail) ||
                            remoteNumberOrEmail.endsWith(myFriend.phone_number) ||
                            myFriend.phone_number.endsWith(remoteNumberOrEmail))) {
                return myFriend;
            } else if (myFriend.user_email != null && myFriend.user_email.equals(remoteNumberOrEmail)) {
                return myFriend;
            }
        }
        return null;
    }

    /**
     * Returns the last CAMPAIGN entry reached in map iteration, or null when there is none.
     */
    public static MyFriend findLastCampaign() {
        MyFriend lastCampaign = null;
        for (MyFriend myFriend : mAllFriendsMarkers.values()) {
            if (myFriend.getContactType() == MyFriend.FriendContactType.CAMPAIGN) {
                lastCampaign = myFriend;
            }
        }
        return lastCampaign;
    }

    public static List<String> allCampaigns() {
        List<String> campaignEmails = new ArrayList<>();
        for (MyFriend myFriend : mAllFriendsMarkers.values()) {
            if (myFriend.getContactType() == MyFriend.FriendContactType.CAMPAIGN) {
                // A campaign with no email adds a null to the list.
                campaignEmails.add(myFriend.user_email);
            }
        }
        return campaignEmails;
    }
    public static List<MaterialSearchView.MaterialSearchViewSuggestionItem> allUsersAndDevices() {
        List<MaterialSearchView.MaterialSearchViewSuggestionItem> suggestions = new ArrayList<>();
        for (MyFriend myFriend : mAllFriendsMarkers.values()) {
            if (myFriend.getContactType() != MyFriend.FriendContactType.CAMPAIGN) {
                    // Every non-campaign entry is added, devices included; MyFriend is used
                    // directly as the suggestion item.
                    suggestions.add(myFriend);
            }
        }
        return suggestions;
    }
    /**
     * Returns the last DEVICE entry reached in map iteration, not the first, or null when there is
     * none.
     */
    public static MyFriend findFirstWatchDevice() {
        MyFriend lastDevice = null;
        for (MyFriend myFriend : mAllFriendsMarkers.values()) {
            if (myFriend.getContactType() == MyFriend.FriendContactType.DEVICE) {
                lastDevice = myFriend;
            }
        }
        return lastDevice;
    }

}
