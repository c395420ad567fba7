/*
 * Wires MemberJoinActivity's three view fields to their views by id when bound, and clears them
 * again on unbind.
 */
package com.veltalia.stataclockapp.ui.join;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.veltalia.stataclockapp.R;

public class MemberJoinActivity_ViewBinding<T extends MemberJoinActivity> implements Unbinder {
  protected T target;

  @UiThread
  public MemberJoinActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup throws an exception naming the field if the id is missing or the view has
    // another type, so a layout lacking any of these views stops binding at once.
    target.pendingInvitesContainer = Utils.findRequiredViewAsType(source, R.id.pending_invites_container, "field 'pendingInvitesContainer'", LinearLayout.class);
    target.noPendingInvitesMessage = Utils.findRequiredViewAsType(source, R.id.no_pending_invites, "field 'noPendingInvitesMessage'", TextView.class);
    target.button = Utils.findRequiredViewAsType(source, R.id.enter_button, "field 'button'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws, since target is set to null at the end of the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.pendingInvitesContainer = null;
    target.noPendingInvitesMessage = null;
    target.button = null;

    this.target = null;
  }
}
