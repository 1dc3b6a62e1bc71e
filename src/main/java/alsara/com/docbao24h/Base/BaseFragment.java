/*
 * Gives every app fragment the same behaviour. At creation it asks to take part in the options
 * menu. On every resume it sets the action bar's navigation mode from isShowingDropDownActionBar.
 * It also wraps short toasts, one progress dialog and a full restart of the task. A subclass
 * changes the flag before onResume runs in order to hide the drop-down.
 */
package alsara.com.docbao24h.Base;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

/**
 * Base of the app's screens: the options menu, the category drop-down, toasts, the progress
 * dialog and the restart.
 */
public class BaseFragment extends Fragment {
    // Whether the action bar shows the category drop-down while this screen is shown.
    protected boolean isShowingDropDownActionBar = true;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's own menu callbacks are never called, so it could not show or
        // hide items for its screen.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on each resume, so returning with back restores the mode of the screen now
        // shown, as the saved-list tests check.
        getActivity().getActionBar().setNavigationMode(isShowingDropDownActionBar
                ? ActionBar.NAVIGATION_MODE_LIST : ActionBar.NAVIGATION_MODE_STANDARD);
    }

    public void ShowToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    public void ShowProgressDialog(String message) {
        // Only the most recent dialog is kept for DismissProgressDialog to close.
        progressDialog = ProgressDialog.show(getActivity(), null, message);
    }

    public void DismissProgressDialog() {
        // Covers the case where no dialog was ever shown.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public void RestartApp() {
        // makeRestartActivityTask sets the new-task and clear-task flags for this activity's
        // component. The whole back stack is dropped and the screen starts fresh.
        startActivity(Intent.makeRestartActivityTask(getActivity().getComponentName()));
    }
}
