/*
 * Shows a dialog of ten upload-interval choices, from 20 seconds to 60 minutes, for one MyFriend
 * device and passes the chosen interval in seconds to the caller. Each choice's view carries its
 * interval as a tag, and one shared click listener reads that tag, calls the caller's callback and
 * dismisses the dialog. Before it is shown, fillForm highlights the device's current uploadTime
 * (writing 300 into it when unset), and also the 20-second row when crModeActive is CrRUNNING. The
 * 20-second choice is refused with an information message, leaving the dialog open, while
 * crModeActive is CrPREPARING or CrRUNNING.
 */
package pl.tormedor.myfrap2.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.common.AlertDialogHelper;
import pl.tormedor.myfrap2.common.MyFriend;

public class DeviceOperatingModeContextMenuDialog extends Dialog {

    /**
     * Implemented by the caller; it receives the same MyFriend given to the constructor and the
     * picked interval in seconds.
     */
    public interface DeviceOperatingModeContextMenuDialogResult{
        void executeOperatingModeDialogAction(MyFriend friend, int operationModeTime);
    }

    private final DeviceOperatingModeContextMenuDialogResult interf_;
    private final MyFriend friend_;

    private final LinearLayout layoutFast20s, layout30s, layout1min, layout2min, layout3min, layout5min,
            layout8min, layout12min, layout30min, layout60min;

    private final Context context_;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * All setup runs here, so the views and highlights are ready as soon as the object exists,
     * before show is called.
     */
    public DeviceOperatingModeContextMenuDialog(final Context context, MyFriend device, DeviceOperatingModeContextMenuDialogResult callingInterface) {
        super(context);

        friend_ = device;
        interf_ = callingInterface;
        context_ = context;

        // requestWindowFeature must come before setContentView, which in turn must come before the
        // findViewById calls below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_device_operating_mode_context_menu_dialog);

        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        layoutFast20s = findViewById(R.id.layoutFast20s);
        layout30s = findViewById(R.id.layout30s);
        layout1min = findViewById(R.id.layout1min);
        layout2min = findViewById(R.id.layout2min);
        layout3min = findViewById(R.id.layout3min);
        layout5min = findViewById(R.id.layout5min);
        layout8min = findViewById(R.id.layout8min);
        layout12min = findViewById(R.id.layout12min);
        layout30min = findViewById(R.id.layout30min);
        layout60min = findViewById(R.id.layout60min);

        // Tags are the interval in seconds and are what the listener reports; for example the
        // 8-minute row reports 480.
        layoutFast20s.setTag(20); //20s
        layout30s.setTag(30);
        layout1min.setTag(60);
        layout2min.setTag(120);
        layout3min.setTag(180);
        layout5min.setTag(300);
        layout8min.setTag(480);
        layout12min.setTag(720);
        layout30min.setTag(1800);
        layout60min.setTag(3600);


        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag was stored as an Integer, so converting it to a string and parsing it
                // back gives the same number of seconds.
                int operationModeTime = Integer.parseInt(v.getTag().toString());

                // Only the 20-second option is guarded; any other interval is accepted whatever
                // the mode.
                if(operationModeTime == 20 && (friend_.crModeActive() == MyFriend.CrMode.CrPREPARING || friend_.crModeActive() == MyFriend.CrMode.CrRUNNING)) {
                    //show information - tracking is running.
                    AlertDialogHelper.showInformationMessage(context, context.getString(R.string.text_information), context.getString(R.string.tracking_is_running_info));
                }
                else {
                    // The callback runs before dismiss, so the caller sees the choice while the
                    // dialog is still open.
                    interf_.executeOperatingModeDialogAction(friend_, operationModeTime);
                    closeDialog();
                }
            }
        };

        layoutFast20s.setOnClickListener(l);
        layout30s.setOnClickListener(l);
        layout1min.setOnClickListener(l);
        layout2min.setOnClickListener(l);
        layout3min.setOnClickListener(l);
        layout5min.setOnClickListener(l);
        layout8min.setOnClickListener(l);
        layout12min.setOnClickListener(l);
        layout30min.setOnClickListener(l);
        layout60min.setOnClickListener(l);


        fillForm();
    }

    private void fillForm(){
        // This writes the default back into the caller's MyFriend object, so the caller sees 300
        // in uploadTime afterwards.
        if(friend_.uploadTime == null)
            friend_.uploadTime = 300;

        // Values with no case here, 20 among them, leave every interval row unhighlighted.
        switch (friend_.uploadTime) {
            case 30:
                this.layout30s.setBackgroundColor(context_.getResources().getColor(R.color.colorPrimary));
                break;
            case 60:
                this.layout1min.setBackgroundColor(context_.getResources().getColor(R.color.colorPrimary));
                break;

            case 120:
                this.layout2min.setBackgroundColor(context_.getResources().getColor(R.color.colorPrimary));
                break;
            case 180:
                this.layout3min.setBackgroundColor(context_.getResources().getColor(R.color.colorPrimary));
                break;
            case 300:
                this.layout5min.setBackgroundColor(context_.getResources().getColor(R.color.colorPrimary));
                break;
            case 480:
                this.layout8min.setBackgroundColor(context_.getResources().getColor(R.color.colorPrimary));
                break;
            case 720:
                this.layout12min.setBackgroundColor(context_.getResources().getColor(R.color.colorPrimary));
                break;
            case 1800:
                this.layout30min.setBackgroundColor(context_.getResources().getColor(R.color.colorPrimary));
                break;
            case 3600:
                this.layout60min.setBackgroundColor(context_.getResources().getColor(R.color.colorPrimary));
                break;
        }

        // This is checked separately from the switch, so two rows can end up highlighted, for
        // example the 5-minute row and the 20-second row.
        if(friend_.crModeActive() == MyFriend.CrMode.CrRUNNING)
            this.layoutFast20s.setBackgroundColor(context_.getResources().getColor(R.color.colorPrimary));

    }

    private void closeDialog(){
        this.dismiss();
    }

}
