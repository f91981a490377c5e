/*
 * Yes/no dialog confirming that the user wants to leave: "是" calls finishActivity on the hosting
 * activity, and "否" just closes the dialog.
 */
package com.quaverio.circle.richword;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.quaverio.R;
import com.orhanobut.logger.Logger;

public class RichExitDialogFragment extends DialogFragment {

    private ExitActivityListener mExitActivityListener;

    public RichExitDialogFragment() {
        // The fragment is not attached yet during construction, so getActivity() returns null here
        // and the listener starts out null until onCreateDialog sets it.
        mExitActivityListener = (ExitActivityListener) getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // the fragment is attached by now, so the hosting activity is available
        if (getActivity() instanceof ExitActivityListener) {
            mExitActivityListener = (ExitActivityListener) getActivity();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The layout is inflated with no parent. A null negative-button listener still closes the
        // dialog when tapped.
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.diaolog_edit, null))
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Logger.e("sssssss");
                        // This works only if the host implements ExitActivityListener; otherwise
                        // the field is still null here.
                        mExitActivityListener.finishActivity();
                    }
                })
                .setNegativeButton("否", null);

        return builder.create();
    }

    public interface ExitActivityListener {
        public void finishActivity();
    }
}
