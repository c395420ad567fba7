/*
 * Dialog for a hand slot holding a pending invite. It shows the hand number and the invited email,
 * and its cancel button asks the listener to remove the invite.
 */
package com.veltalia.stataclockapp.ui.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.veltalia.stataclockapp.R;
import com.veltalia.stataclockapp.model.Invite;
import com.veltalia.stataclockapp.model.User;
import com.veltalia.stataclockapp.ui.main.fragment.UsersFragment;

public class CurrentInviteDialog extends MemberDialog {
    private Invite invite;
    private int handNumber;

    /**
     * The fields are assigned before init because init reads them to fill the layout.
     */
    public CurrentInviteDialog(Context context, UsersFragment fragment, Invite invite, User user, int handNumber) {
        super(context);
        this.handNumber = handNumber;
        this.invite = invite;
        init(fragment);
    }

    /**
     * The content view is set before super.init and before any findViewById, so the lookups find
     * the views of this layout.
     */
    protected void init(UsersFragment fragment) {
        setContentView(R.layout.dialog_current_invite);
        super.init(fragment);

        TextView handNumberTextView = findViewById(R.id.hand_number);
        // Appending "" turns the int into text; setText with a bare int would be treated as a
        // string resource id.
        handNumberTextView.setText(handNumber + "");

        TextView emailTextView = findViewById(R.id.user_to_remove);
        emailTextView.setText(invite.getEmail());

        View cancelButton = findViewById(R.id.cancel_invite_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRemoveInvite(invite);
            }
        });
    }
}
