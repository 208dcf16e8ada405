/*
 * StartAddRequest adds a fragment with no UI under a fixed tag and gives it the listener. When the
 * fragment is created, it builds a ListRequestTask bound to the activity, passes the listener on
 * and runs it.
 */
package custom.online.adslib;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/** Headless fragment that runs the ad list request for its activity. */
public class TaskFragment extends Fragment {
    public static final String TAG_TASK_FRAGMENT = "TaskFragment";
    AddDialogFragment.OnDialogClickListener onDialogClickListener;

    public static void StartAddRequest(FragmentActivity activity, AddDialogFragment.OnDialogClickListener listener) {
        TaskFragment fragment = new TaskFragment();
        fragment.onDialogClickListener = listener;
        // commit is asynchronous, so onCreate runs later, once the listener field is already set.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, TAG_TASK_FRAGMENT).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListRequestTask task = new ListRequestTask(getActivity());
        task.onDialogClickListener = onDialogClickListener;
        task.execute();
    }
}
