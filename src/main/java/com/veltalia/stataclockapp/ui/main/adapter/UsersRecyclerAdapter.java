/*
 * Shows a numbered list of member slots, keyed by each user's hand minus one, as empty, live-user
 * or pending-invite rows. buildResults turns the users and an invite map keyed by user id into the
 * shared results map, then getItemViewType chooses the row kind from each Result,
 * onCreateViewHolder inflates a matching holder, and onBindViewHolder casts back to that holder to
 * bind it. setUsers rebuilds the same map in place and then redraws every row.
 */
package com.veltalia.stataclockapp.ui.main.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltalia.stataclockapp.R;
import com.veltalia.stataclockapp.model.Invite;
import com.veltalia.stataclockapp.model.User;
import com.veltalia.stataclockapp.ui.view.GradientCircleView;

import java.util.HashMap;
import java.util.List;

public class UsersRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private UserAdapterListener listener;

    /**
     * Maps list position to Result, and positions come straight from map keys, so hands must run
     * from 1 to n without gaps: for hands 1, 2 and 3 the keys are 0, 1 and 2 and the count is 3.
     */
    private HashMap<Integer, Result> results;

    // Internal class which represents a result to be displayed in the Users list

    public class Result {

        User user;
        Invite invite;
        /**
         * True only for a user with an email, and that makes the row a live-user row.
         */
        boolean live;

        public Result(User u, boolean live) {
            this.user = u;
            this.live = live;
        }

        /**
         * Invite results are never live, and getItemViewType tests isInvite first, so these always
         * become invite rows.
         */
        public Result(User u, Invite i) {
            this.user = u;
            this.invite = i;
            this.live = false;
        }

        public User getUser() {
            return user;
        }

        public Invite getInvite() {
            return invite;
        }

        public boolean isInvite() {
            return invite != null;
        }
    }

    public interface UserAdapterListener {

        void onEmptyItemSelected(User u);

        void onUserSelected(User u);

        void onInviteSelected(Invite i, User u, int hand);

    }

    private static final int TYPE_EMPTY = 0;
    private static final int TYPE_USER = 1;
    private static final int TYPE_INVITE = 2;

    public class UserListHolder extends RecyclerView.ViewHolder {

        protected View itemView;
        protected GradientCircleView gradientCircleView;
        protected TextView userTitleView;
        protected TextView userInfoView;

        public UserListHolder(@NonNull View itemView) {
            super(itemView);
            this.itemView = itemView;
            gradientCircleView = itemView.findViewById(R.id.circular_number_view);
            userTitleView = itemView.findViewById(R.id.user_title);
            userInfoView = itemView.findViewById(R.id.user_info);
        }

        public void bind(int position) {
            // Evaluation runs left to right, so position 2 gives 3 and then the text "3", not
            // "21", and the circle shows a 1-based slot number.
            gradientCircleView.setText(position + 1 + "");
        }

    }

    public class EmptyResultsHolder extends UserListHolder {

        public EmptyResultsHolder(@NonNull View itemView) {
            super(itemView);
        }

        public void bind(int position) {
            super.bind(position);
            // The empty slot still hands its user to the listener, because every slot comes from a
            // user in buildResults.
            itemView.setOnClickListener(v -> listener.onEmptyItemSelected(results.get(position).getUser()));
            gradientCircleView.setState(GradientCircleView.State.NONE);
            userTitleView.setText(context.getString(R.string.no_member_connected));
            // The empty row hides the info line, and the other holders set it visible again before
            // filling it.
            userInfoView.setVisibility(View.GONE);
        }

    }

    public class UserViewHolder extends UserListHolder {

        public UserViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        public void bind(int position) {
            super.bind(position);

            User u = results.get(position).getUser();

            // A live user shows as connected only while tracking, and otherwise the row shows the
            // pending text.
            if (u.isTracking()) {
                gradientCircleView.setState(GradientCircleView.State.CONNECTED);
                userTitleView.setText(context.getString(R.string.member_connected));
            } else {
                // todo this might represent that they're in Neutral Status? - Need to update interface for this
                gradientCircleView.setState(GradientCircleView.State.PENDING);
                userTitleView.setText(context.getString(R.string.invitation_pending));
            }

            userInfoView.setVisibility(View.VISIBLE);
            userInfoView.setText(u.getEmail());

            itemView.setOnClickListener(v -> listener.onUserSelected(u));
        }

    }

    public class InviteViewHolder extends UserListHolder {

        public InviteViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        public void bind(int position) {
            super.bind(position);

            Invite i = results.get(position).getInvite();

            gradientCircleView.setState(GradientCircleView.State.PENDING);
            userTitleView.setText(context.getString(R.string.invitation_pending));
            userInfoView.setVisibility(View.VISIBLE);
            userInfoView.setText(i.getEmail());

            // handle onClick
            itemView.setOnClickListener(v -> listener.onInviteSelected(i, results.get(position).getUser(), position + 1));
        }

    }

    public UsersRecyclerAdapter(Context context, List<User> users, HashMap<String, Invite> invites, UserAdapterListener listener) {
        this.context = context;
        this.listener = listener;
        // results is still null here, so buildResults creates the map, and the returned map is
        // stored.
        this.results = buildResults(users, invites);
    }

    @NonNull @Override public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_EMPTY:
                View emptyView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_empty_users, parent, false);
                return new EmptyResultsHolder(emptyView);
            case TYPE_INVITE:
                View inviteView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_user, parent, false);
                return new InviteViewHolder(inviteView);
            // TYPE_USER falls to the default branch.
            default:
                View userView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_user, parent, false);
                return new UserViewHolder(userView);
        }

    }

    @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        switch (type) {
            case TYPE_EMPTY:
                ((EmptyResultsHolder) holder).bind(position);
                break;
            case TYPE_USER:
                ((UserViewHolder) holder).bind(position);
                break;
            // TYPE_INVITE falls to the default branch, matching the holder that onCreateViewHolder
            // made for that type.
            default:
                ((InviteViewHolder) holder).bind(position);
        }
    }

    /**
     * Each user becomes live when it has an email, otherwise an invite row when the invites map
     * holds its id, and otherwise an empty row. Two users with the same hand share one key, so the
     * later one replaces the earlier and the count drops by one.
     */
    private HashMap<Integer, Result> buildResults(List<User> users, HashMap<String, Invite> invites) {

        if (results == null) {
            results = new HashMap<>();
        }

        // The map is cleared so that slots from an earlier call don't survive.
        results.clear();

        for (User u : users) {
            // a user with an email is treated as live
            if (u.getEmail() != null) {
                // u is live!
                results.put(u.getHand() - 1, new Result(u, true));
                continue;
            }

            // user exists but did they accept invite?
            if (invites.containsKey(u.getId())) {
                // u has an pending invite
                results.put(u.getHand() - 1, new Result(u, invites.get(u.getId())));
                continue;
            }

            // u isn't live and doesn't have any invites
            results.put(u.getHand() - 1, new Result(u, false));
        }

        return results;
    }

    @Override
    public int getItemViewType(int position) {
        Result result = results.get(position);

        // Result exists because user exists (therefore it could represent an active user with or without pending invite)

        // User exists here but might not be live

        if (result.isInvite()) {
            return TYPE_INVITE;
        }

        // A non-invite result is a user row when live, and otherwise an empty slot.
        return result.live ? TYPE_USER : TYPE_EMPTY;

    }

    @Override
    public int getItemCount() {
        return this.results.size();
    }

    public void setUsers(List<User> users, HashMap<String, Invite> invites) {
        // buildResults refills the same map object, so no reassignment is needed before the
        // redraw.
        buildResults(users, invites);
        notifyDataSetChanged();
    }
}
