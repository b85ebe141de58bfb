package pl.tormedor.myfrap2.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import pl.tormedor.myfrap2.R;

/**
 * Tells the user that the watch is offline and what became of the request: queued for later
 * delivery, or dropped because the queue is full. AlertDialogHelper.showWatchResponseMessage
 * fills the arguments "queueFull" (boolean) and "queueSize" (int, requests waiting).
 */
public class DeviceOfflineDialogFragment extends DialogFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_device_offline, container, false);

        // Missing arguments read as a queued request with nothing else waiting.
        boolean queueFull = false;
        int queueSize = 0;
        Bundle args = getArguments();
        if (args != null) {
            queueFull = args.getBoolean("queueFull", false);
            queueSize = args.getInt("queueSize", 0);
        }

        TextView txtOfflineMessage = view.findViewById(R.id.txtOfflineMessage);
        if (queueFull) {
            txtOfflineMessage.setText(getString(R.string.device_offline_queue_full_message, queueSize));
        } else {
            txtOfflineMessage.setText(getString(R.string.device_offline_queued_message, queueSize));
        }

        Button btnOk = view.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }
}
