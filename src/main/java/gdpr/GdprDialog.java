/*
 * Shows a policy link and one switch per permission, all unchecked at first. On accept it stores
 * each switch's state under that permission's key through GdprManager.setPermission, which also
 * runs the listeners of every granted key. The URL and the permissions are plain fields, so they
 * are written into the saved state and read back when the system recreates the fragment.
 */
package gdpr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.sytetor.noff.clashmini.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for consent: a link to the privacy policy and a switch per permission. It can't be
 * dismissed without an answer; accepting stores each choice through GdprManager.
 */
public class GdprDialog extends DialogFragment {
    private String privacyPolicyUrl = "";
    /** Each is a permission's key, title and description. */
    private ArrayList<String[]> permissions = new ArrayList<>();

    public void setPrivacyPolicyUrl(String privacyPolicyUrl) {
        this.privacyPolicyUrl = privacyPolicyUrl;
    }

    /**
     * Returns this so that calls can be chained. Each array must hold the key, title and
     * description at indices 0, 1 and 2.
     */
    public GdprDialog addPermission(String[] permission) {
        permissions.add(permission);
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A recreated fragment starts with empty fields, so the saved values replace them before
        // any view is built.
        if (savedInstanceState != null) {
            privacyPolicyUrl = savedInstanceState.getString("privacy_policy_url");
            permissions = (ArrayList<String[]>) savedInstanceState.getSerializable("permissions");
        }
        // Back presses and touches outside the dialog don't close it, so accepting is the only way
        // out.
        setCancelable(false);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 24, 48, 0);
        TextView policyLink = new TextView(getActivity());
        // The URL is placed into the link markup exactly as given.
        policyLink.setText(Html.fromHtml("<a href=\"" + privacyPolicyUrl + "\">"
                + getString(R.string.privacy_policy) + "</a>"));
        policyLink.setMovementMethod(LinkMovementMethod.getInstance());
        layout.addView(policyLink);

        List<Switch> switches = new ArrayList<>();
        for (String[] permission : permissions) {
            Switch permissionSwitch = new Switch(getActivity());
            permissionSwitch.setText(permission[1]);
            TextView description = new TextView(getActivity());
            description.setText(permission[2]);
            layout.addView(permissionSwitch);
            layout.addView(description);
            switches.add(permissionSwitch);
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.gdpr_title)
                .setView(layout)
                .setPositiveButton(R.string.accept, (dialog, which) -> {
                    // Switch i belongs to permission i because both lists were filled in the same
                    // loop. A switch left untouched stores false.
                    for (int i = 0; i < switches.size(); i++) {
                        GdprManager.setPermission(permissions.get(i)[0], switches.get(i).isChecked());
                    }
                })
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("privacy_policy_url", privacyPolicyUrl);
        outState.putSerializable("permissions", permissions);
    }
}
