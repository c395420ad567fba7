/*
 * First step of joining: two buttons open either the member join screen or the owner join screen.
 */
package com.veltalia.stataclockapp.ui.join;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.veltalia.stataclockapp.R;

public class SelectRoleActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_role);

        findViewById(R.id.member_button).setOnClickListener(view -> goToMemberJoinActivity());
        findViewById(R.id.owner_button).setOnClickListener(view -> goToOwnerJoinActivity());
    }

    /**
     * This screen is not finished, so Back from either join screen returns here to choose again.
     */
    private void goToMemberJoinActivity() {
        startActivity(new Intent(this, MemberJoinActivity.class));
    }

    private void goToOwnerJoinActivity() {
        startActivity(new Intent(this, OwnerJoinActivity.class));
    }
}
