/*
 * Shows an ad as a dialog whose only content is the supplied bitmap, with an install button and a
 * close button. Install opens the store page for the package id through the hosting activity and
 * then calls the listener's onRateClick. The close button and cancelling (back press or touch
 * outside) both go through cancelClick, which calls onCancelClick. The factory method sets the
 * fields directly, so they must be set before the dialog is created.
 */
package custom.online.adslib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ImageView;

import com.drarolio.R;

public class AddDialogFragment extends DialogFragment {
    public interface OnDialogClickListener {
        void onRateClick();
        void onCancelClick();
    }

    Bitmap bitmap;
    String packageId;
    OnDialogClickListener onDialogClickListener;

    public static AddDialogFragment newInstance(Bitmap bitmap, String packageId, OnDialogClickListener listener) {
        AddDialogFragment fragment = new AddDialogFragment();
        fragment.bitmap = bitmap;
        fragment.packageId = packageId;
        fragment.onDialogClickListener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ImageView image = new ImageView(getActivity());
        image.setImageBitmap(bitmap);
        return new AlertDialog.Builder(getActivity())
                .setView(image)
                .setPositiveButton(R.string.ad_install, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The result comes back to the hosting activity's onActivityResult under
                        // request code 10001, not to this fragment, so the activity decides what
                        // happens after the store closes.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageId));
                        getActivity().startActivityForResult(intent, 10001);
                        // The listener may be null, so both outcomes check it before calling.
                        if (onDialogClickListener != null) {
                            onDialogClickListener.onRateClick();
                        }
                    }
                })
                .setNegativeButton(R.string.ad_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A button click dismisses the dialog rather than cancelling it, so
                        // onCancel does not also run, and the listener hears onCancelClick only
                        // once.
                        cancelClick();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The back press and the outside touch reach this point instead of the negative button.
        cancelClick();
    }

    void cancelClick() {
        if (onDialogClickListener != null) {
            onDialogClickListener.onCancelClick();
        }
    }
}
