/*
 * Dialog for a hand slot held by a user. It shows the hand and the email and offers removal
 * through the listener; the dialog stays open until the fragment cancels it.
 */
package com.veltalia.stataclockapp.ui.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.veltalia.stataclockapp.R;
import com.veltalia.stataclockapp.model.User;
import com.veltalia.stataclockapp.ui.main.fragment.UsersFragment;

public class CurrentUserDialog extends MemberDialog {
    private User user;

    public CurrentUserDialog(Context context, UsersFragment fragment, User user) {
        super(context);
        this.user = user;
        init(fragment);
    }

    /**
     * Same order as the invite dialog: layout first, then the base init, then the view lookups.
     */
    protected void init(UsersFragment fragment) {
        setContentView(R.layout.dialog_current_member);
        super.init(fragment);

        TextView handNumberTextView = findViewById(R.id.hand_number);
        handNumberTextView.setText(user.getHand() + "");

        TextView emailTextView = findViewById(R.id.user_to_remove);
        emailTextView.setText(user.getEmail());

        View removeButton = findViewById(R.id.remove_user_button);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRemoveUser(user);
            }
        });
    }
}
