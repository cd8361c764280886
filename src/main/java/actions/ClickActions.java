package actions;

import android.app.AlertDialog;
import android.util.Log;

import oops.noisemeter.MainActivity;
import oops.noisemeter.R;

/**
 * The work of the Help, Reset and Settings buttons beside what MainActivity does itself.
 */
public class ClickActions {

    private static final String TAG = "ClickActions";

    public static void onHelpClick(MainActivity activity)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(activity.getString(R.string.app_name))
                .setMessage(activity.getString(R.string.help))
                // A button with no listener closes the dialog.
                .setPositiveButton(android.R.string.ok, null);

        builder.create().show();
    }

    /**
     * MainActivity zeroes the numbers and clears the statistics itself after this call.
     */
    public static void onResetClick(MainActivity activity)
    {
        Log.i(TAG, "Reset tapped");
    }

    /**
     * MainActivity opens the app's system settings itself after this call.
     */
    public static void onSettingsClick()
    {
        Log.i(TAG, "Settings tapped");
    }
}
