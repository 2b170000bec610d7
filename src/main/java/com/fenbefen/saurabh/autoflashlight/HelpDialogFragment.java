/*
 * Shows the help screen as a dialog by inflating the help_dialog layout into the fragment's view,
 * without attaching it to the container itself.
 */
package com.fenbefen.saurabh.autoflashlight;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class HelpDialogFragment extends DialogFragment
{


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.help_dialog, container, false);
    }

}
