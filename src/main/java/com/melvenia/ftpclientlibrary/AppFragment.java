package com.melvenia.ftpclientlibrary;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the app's fragments: shows managed dialogs through its BaseActivity's DialogManager, from
 * any thread. A dialog asked for while the fragment has no activity is not shown.
 */
public class AppFragment extends Fragment {

    /**
     * A plain AppFragment, declared in a layout only to show dialogs, shows an empty view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    public void showDialog(ManagedDialog dialog) {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            activity.getDialogManager().addDialog(dialog);
        }
    }

    public void dismissDialog(ManagedDialog dialog) {
        dialog.dismiss();
    }

    public AppActivity getAppActivity() {
        return (AppActivity) getActivity();
    }

    /**
     * Back pressed while this fragment is in front; true when it handled it.
     */
    public boolean handleBackPress() {
        return false;
    }
}
