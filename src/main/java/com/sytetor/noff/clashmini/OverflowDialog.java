/*
 * Builds a vertical column of buttons, chosen by the logged-in flag kept in the fragment
 * arguments, and routes every click to a Listener; the dialog then closes itself. Because the flag
 * lives in the arguments and the listener can come from the host context, a dialog that the
 * fragment manager recreates shows the same buttons and still reaches its host. Every close,
 * whether from a button or otherwise, ends with Listener.onDismiss.
 */
package com.sytetor.noff.clashmini;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * The settings dialog of the more menu: a button for each account, link, purchase and privacy
 * action. Signed in, it offers logout and account; signed out, login.
 */
public class OverflowDialog extends DialogFragment {
    private static final String LOGGED_IN_KEY = "logged_in";
    private Listener listener;

    public interface Listener {
        void onLoginClicked();

        void onLogoutClicked();

        void onAccountClicked();

        void onDiscordClicked();

        void onTwitterClicked();

        void onRemoveAdsClicked();

        void onRestorePurchases();

        void onPrivacyClicked();

        void onDismiss();
    }

    /**
     * Fields are lost when the fragment is recreated but arguments are kept, which is why the flag
     * goes into the arguments.
     */
    public static OverflowDialog newInstance(boolean loggedIn) {
        OverflowDialog dialog = new OverflowDialog();
        Bundle arguments = new Bundle();
        arguments.putBoolean(LOGGED_IN_KEY, loggedIn);
        dialog.setArguments(arguments);
        return dialog;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** A dialog restored after recreation is handed its host again. */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A listener given through setListener wins; the host context is used only when none was
        // set and it implements Listener.
        if (listener == null && context instanceof Listener) {
            listener = (Listener) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The buttons are rebuilt from this flag each time the dialog is created: true gives
        // logout and account, false gives login, and the same five buttons follow in both cases.
        boolean loggedIn = requireArguments().getBoolean(LOGGED_IN_KEY);
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        if (loggedIn) {
            addButton(layout, R.string.nav_logout, () -> listener.onLogoutClicked());
            addButton(layout, R.string.nav_account, () -> listener.onAccountClicked());
        } else {
            addButton(layout, R.string.nav_login, () -> listener.onLoginClicked());
        }
        addButton(layout, R.string.discord, () -> listener.onDiscordClicked());
        addButton(layout, R.string.twitter, () -> listener.onTwitterClicked());
        addButton(layout, R.string.remove_ads, () -> listener.onRemoveAdsClicked());
        addButton(layout, R.string.restore_purchases, () -> listener.onRestorePurchases());
        addButton(layout, R.string.privacy_center, () -> listener.onPrivacyClicked());
        return new MaterialAlertDialogBuilder(requireContext()).setView(layout).create();
    }

    private void addButton(LinearLayout layout, int text, Runnable action) {
        Button button = new Button(requireContext());
        button.setText(text);
        // The action runs before dismiss, and dismissal leads to onDismiss below, so the host
        // hears onDismiss after the clicked action.
        button.setOnClickListener(view -> {
            action.run();
            dismiss();
        });
        layout.addView(button);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismiss();
        }
    }
}
