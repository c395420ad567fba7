/*
 * Wires OwnerJoinActivity's id field, pin field and sign-up button to their views by id, and sets
 * them to null on unbind.
 */
package com.veltalia.stataclockapp.ui.join;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.veltalia.stataclockapp.R;

public class OwnerJoinActivity_ViewBinding<T extends OwnerJoinActivity> implements Unbinder {
  protected T target;

  @UiThread
  public OwnerJoinActivity_ViewBinding(T target, View source) {
    this.target = target;

    // A missing id or a view of another type throws an exception naming the field, before onCreate
    // sets any click listener.
    target.clockIdView = Utils.findRequiredViewAsType(source, R.id.clock_id, "field 'clockIdView'", EditText.class);
    target.adminPinView = Utils.findRequiredViewAsType(source, R.id.admin_pin_number, "field 'adminPinView'", EditText.class);
    target.signupButton = Utils.findRequiredViewAsType(source, R.id.sign_up_button, "field 'signupButton'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Unbinding twice throws, because target is cleared at the end of the first unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.clockIdView = null;
    target.adminPinView = null;
    target.signupButton = null;

    this.target = null;
  }
}
