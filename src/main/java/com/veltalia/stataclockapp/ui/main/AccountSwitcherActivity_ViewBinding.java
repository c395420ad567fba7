/*
 * Assigns each view field of the activity from its layout ID when ButterKnife.bind runs, and
 * unbind sets the same fields back to null. findRequiredView fails with an error naming the field
 * if a layout lacks one of these IDs.
 */
package com.veltalia.stataclockapp.ui.main;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.veltalia.stataclockapp.R;

public class AccountSwitcherActivity_ViewBinding<T extends AccountSwitcherActivity> implements Unbinder {
  protected T target;

  @UiThread
  public AccountSwitcherActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.pendingInvitesContainer = Utils.findRequiredViewAsType(source, R.id.pending_invites_container, "field 'pendingInvitesContainer'", LinearLayout.class);
    target.noPendingInvitesMessage = Utils.findRequiredViewAsType(source, R.id.no_pending_invites, "field 'noPendingInvitesMessage'", TextView.class);
    target.clockMembershipsContainer = Utils.findRequiredViewAsType(source, R.id.clock_memberships_container, "field 'clockMembershipsContainer'", LinearLayout.class);
    target.noClockMembershipsMessage = Utils.findRequiredViewAsType(source, R.id.no_clock_memberships, "field 'noClockMembershipsMessage'", TextView.class);
    target.registerNewClockButton = Utils.findRequiredViewAsType(source, R.id.register_new_clock, "field 'registerNewClockButton'", Button.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
    // mainContainer is bound as a plain View, since showProgress only changes its visibility and
    // alpha.
    target.mainContainer = Utils.findRequiredView(source, R.id.main_container, "field 'mainContainer'");
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Clearing target makes unbind single-use, so a second call throws instead of touching the
    // activity again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pendingInvitesContainer = null;
    target.noPendingInvitesMessage = null;
    target.clockMembershipsContainer = null;
    target.noClockMembershipsMessage = null;
    target.registerNewClockButton = null;
    target.progressBar = null;
    target.mainContainer = null;
  }
}
