/*
 * Shows the clock's members list and opens an edit dialog for a tapped row. The adapter reports
 * which kind of slot was tapped (an empty slot, a connected user or a pending invite), and the
 * matching dialog is created. Dialog actions come back through MemberDialog.Listener and are
 * forwarded, reduced to ids, to the hosting activity's Listener. The host then calls onInviteSent,
 * onInviteRemoved or onUserDisassociated, which close the dialog opened last.
 */
package com.veltalia.stataclockapp.ui.main.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.veltalia.stataclockapp.R;
import com.veltalia.stataclockapp.model.Invite;
import com.veltalia.stataclockapp.model.User;
import com.veltalia.stataclockapp.ui.main.adapter.UsersRecyclerAdapter;
import com.veltalia.stataclockapp.ui.view.CurrentInviteDialog;
import com.veltalia.stataclockapp.ui.view.CurrentUserDialog;
import com.veltalia.stataclockapp.ui.view.MemberDialog;
import com.veltalia.stataclockapp.ui.view.NotConnectedDialog;

import java.util.HashMap;
import java.util.List;

public class UsersFragment extends AbstractMainFragment implements UsersRecyclerAdapter.UserAdapterListener, MemberDialog.Listener {

    RecyclerView usersRecyclerView;
    UsersRecyclerAdapter adapter;
    ProgressBar progressBar;

    /**
     * The dialog opened most recently. Each selection replaces it, and the three completion
     * callbacks cancel it.
     */
    MemberDialog memberDialog;
    Listener mListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // refresh only touches the toolbar and the activity title, so it can run before the list
        // views are bound.
        View view = inflater.inflate(R.layout.fragment_members, container, false);
        refresh();
        usersRecyclerView = view.findViewById(R.id.users_recycler_view);
        progressBar = view.findViewById(R.id.progress_bar);
        return view;
    }

    @Override
    public void refresh() {
        showToolbar();
        getActivity().setTitle("Members");
    }

    /**
     * May be called more than once with fresh data. The first call swaps the progress bar for the
     * list and builds the adapter with a vertical layout manager; later calls hand the new lists
     * to the existing adapter. onCreateView must have run first, since this writes to the bound
     * views.
     */
    public void addUsers(List<User> userList, HashMap<String, Invite> inviteList) {
        progressBar.setVisibility(View.GONE);
        usersRecyclerView.setVisibility(View.VISIBLE);
        if(adapter == null) {
            adapter = new UsersRecyclerAdapter(getContext(), userList, inviteList, this);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            usersRecyclerView.setLayoutManager(layoutManager);
            usersRecyclerView.setAdapter(adapter);
        } else {
            adapter.setUsers(userList, inviteList);
        }
    }

    /**
     * Empty hand slot: the dialog offers an invite by email or linking the current account.
     */
    @Override
    public void onEmptyItemSelected(User user) {
        NotConnectedDialog notConnectedDialog = new NotConnectedDialog(getContext(), this, user);
        notConnectedDialog.show();
        memberDialog = notConnectedDialog;
    }

    /**
     * Slot held by a user: the dialog offers removing that user.
     */
    @Override
    public void onUserSelected(User user) {
        CurrentUserDialog currentUserDialog = new CurrentUserDialog(getContext(), this, user);
        currentUserDialog.show();
        memberDialog = currentUserDialog;
    }

    /**
     * Slot with a pending invite. handNumber is passed separately because the dialog shows it next
     * to the invite email.
     */
    @Override
    public void onInviteSelected(Invite invite, User user, int handNumber) {
        CurrentInviteDialog currentInviteDialog = new CurrentInviteDialog(getContext(), this, invite, user, handNumber);
        currentInviteDialog.show();
        memberDialog = currentInviteDialog;
    }

    /**
     * Same cast as on the setup screen: the host must implement Listener or attaching throws.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (Listener) context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnItemClickedListener");
        }
    }

    /**
     * Completion callbacks from the host. The edit dialogs do not close themselves after an
     * action; they wait for one of these calls.
     */
    public void onInviteSent() {
        memberDialog.cancel();
    }

    public void onInviteRemoved() {
        memberDialog.cancel();
    }

    public void onUserDisassociated() {
        memberDialog.cancel();
    }

    /**
     * Host-side operations. Removals and invites are keyed by the id strings taken from the User
     * or Invite.
     */
    public interface Listener {
        public void onDisassociateUser(String userId);

        public void onRemoveInvite(String inviteId);

        public void onSendInvite(String email, String userId);

        void onLinkAccountAsUser();
    }

    /**
     * The MemberDialog.Listener methods forward to the host; a removed user is passed on by id
     * only.
     */
    @Override
    public void onRemoveUser(User user) {
        mListener.onDisassociateUser(user.getId());
    }

    @Override
    public void onRemoveInvite(Invite invite) {
        mListener.onRemoveInvite(invite.getId());
    }

    @Override
    public void onInviteUser(String email, String userId) {
        mListener.onSendInvite(email, userId);
    }

    @Override
    public void onLinkAccountAsUser() {
        mListener.onLinkAccountAsUser();
    }
}
