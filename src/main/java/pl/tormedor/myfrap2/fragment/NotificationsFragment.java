package pl.tormedor.myfrap2.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import pl.tormedor.myfrap2.R;

/**
 * The drawer's "notifications" entry, placed into R.id.frame by MapsActivity. It holds no content of its
 * own, and its view is transparent so the map stays visible.
 */
public class NotificationsFragment extends Fragment {

    public NotificationsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notifications, container, false);
    }
}
