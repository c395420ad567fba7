/*
 * Base for the member dialogs. Subclasses set their content view and then call init with the
 * listener their buttons use; init also sets the title and the full-screen window size.
 */
package com.veltalia.stataclockapp.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;

import com.veltalia.stataclockapp.R;
import com.veltalia.stataclockapp.model.Invite;
import com.veltalia.stataclockapp.model.User;

public class MemberDialog extends Dialog {

    protected Listener listener;

    public MemberDialog(Context context) {
        super(context);
    }

    protected void init(Listener listener) {
        this.listener = listener;
        setTitle(getContext().getString(R.string.edit_member));

        Window window = getWindow();
        if(window != null) {
            // MATCH_PARENT for both width and height, so the dialog fills the screen.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }


    /**
     * Implemented by UsersFragment, which forwards each action to its hosting activity.
     */
    public interface Listener {

        public void onRemoveUser(User user);

        void onRemoveInvite(Invite invite);

        void onInviteUser(String email, String userId);

        void onLinkAccountAsUser();
    }
}
