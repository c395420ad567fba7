/*
 * Dialog for an empty hand slot. It offers either an email invite for that slot or linking the
 * current account to it, and both buttons only call the listener.
 */
package com.veltalia.stataclockapp.ui.view;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.veltalia.stataclockapp.R;
import com.veltalia.stataclockapp.model.User;
import com.veltalia.stataclockapp.ui.main.fragment.UsersFragment;

public class NotConnectedDialog extends MemberDialog {
    User user;

    public NotConnectedDialog(Context context, UsersFragment fragment, User user) {
        super(context);
        this.user = user;
        init(fragment);
    }

    protected void init(UsersFragment fragment) {
        setContentView(R.layout.dialog_not_connected);
        super.init(fragment);

        TextView handNumberTextView = findViewById(R.id.hand_number);
        handNumberTextView.setText(user.getHand() + "");

        View inviteUserButton = findViewById(R.id.invite_user_button);
        inviteUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The email is read at click time and sent without checks, even if empty. The
                // slot's user id goes with it so the invite targets this hand.
                EditText emailEditText = findViewById(R.id.email);
                String email = emailEditText.getText().toString();
                listener.onInviteUser(email, user.getId());
            }
        });

        // Linking carries no user id, so the listener receives no slot information.
        View connectMyAccountButton = findViewById(R.id.connect_my_device_button);
        connectMyAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onLinkAccountAsUser();
            }
        });
    }
}
