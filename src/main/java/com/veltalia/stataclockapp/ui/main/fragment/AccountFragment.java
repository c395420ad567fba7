/*
 * Account-details form whose getInstance puts four strings into the arguments, which onCreateView
 * copies into the fields after it finds all six views. Save calls the host's onSaveAccount only
 * when the password and its confirmation match, passing trimmed values or null for blank fields,
 * and the email is never sent. The host activity must implement Listener, which onAttach enforces,
 * and refresh shows the toolbar and sets the title.
 */
package com.veltalia.stataclockapp.ui.main.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.veltalia.stataclockapp.R;

public class AccountFragment extends AbstractMainFragment {

    private static final String TAG = AccountFragment.class.getCanonicalName();

    private static final String ARG_CLOCK_NAME = "arg_clock_name";
    private static final String ARG_EMAIL = "arg_email";
    private static final String ARG_FIRST_NAME = "arg_first_name";
    private static final String ARG_LAST_NAME = "arg_last_name";

    private Listener mListener;

    EditText clockNameView;
    EditText firstNameView;
    EditText lastNameView;
    EditText emailView;
    EditText passwordView;
    EditText confirmPasswordView;

    public interface Listener {
        void onLogout();

        void onSaveAccount(String clockName, String firstName, String lastName, String password);
    }

    /**
     * Values travel in the arguments Bundle, which the framework keeps when it recreates the
     * fragment through its no-argument constructor.
     */
    public static AccountFragment getInstance(String clockName, String email, String firstName, String lastName) {
        AccountFragment fragment = new AccountFragment();

        Bundle args = new Bundle();
        args.putString(ARG_CLOCK_NAME, clockName);
        args.putString(ARG_EMAIL, email);
        args.putString(ARG_FIRST_NAME, firstName);
        args.putString(ARG_LAST_NAME, lastName);

        fragment.setArguments(args);
        return fragment;
    }

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account, container, false);

        clockNameView = view.findViewById(R.id.clock_name);
        firstNameView = view.findViewById(R.id.first_name);
        lastNameView = view.findViewById(R.id.last_name);
        emailView = view.findViewById(R.id.email);
        passwordView = view.findViewById(R.id.password);
        confirmPasswordView  = view.findViewById(R.id.confirm_password);

        // setupArgs writes into the views, so it must run after the findViewById calls above.
        setupArgs();

        view.findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // validation: check that password matches confirm password
                boolean passwordsMatch = checkPasswordMatch(confirmPasswordView.getText().toString());

                if (passwordsMatch) {
                    // When both password fields are empty they match, so onSaveAccount gets a null
                    // password along with any other blank fields.
                    mListener.onSaveAccount(
                            returnNullOrValue(clockNameView),
                            returnNullOrValue(firstNameView),
                            returnNullOrValue(lastNameView),
                            returnNullOrValue(passwordView)
                    );
                }


            }
        });

        confirmPasswordView.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // no-op
            }

            @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // This rechecks on each edit of the confirmation field only, and editing the
                // password field alone doesn't refresh the error.
                checkPasswordMatch(charSequence.toString());
            }

            @Override public void afterTextChanged(Editable editable) {
                // no-op
            }
        });


        refresh();

        return view;
    }

    /**
     * Trims the text and turns an empty result into null, so "  Ann " gives "Ann" and "   " gives
     * null.
     */
    private String returnNullOrValue(EditText editText) {
        String value = editText.getText().toString().trim();

        if (value.equals("")) {
            value = null;
        }

        return value;
    }

    private boolean checkPasswordMatch(String passwordToMatch) {
        // The raw, untrimmed password text is compared exactly, so a trailing space or a change of
        // case counts as a mismatch.
        if (!passwordView.getText().toString().equals(passwordToMatch)) {
            confirmPasswordView.setError(getString(R.string.error_passwords_do_not_match));
            return false;
        } else {
            confirmPasswordView.setError(null);
            return true;
        }
    }

    private void setupArgs() {
        // Without arguments the fields keep their inflated contents, and a missing key fills its
        // field with "".
        if (getArguments() == null) {
            Log.e(TAG, "Arguments null - can't setup account");
            return;
        }

        clockNameView.setText(getArguments().getString(ARG_CLOCK_NAME, ""));
        emailView.setText(getArguments().getString(ARG_EMAIL, ""));
        firstNameView.setText(getArguments().getString(ARG_FIRST_NAME, ""));
        lastNameView.setText(getArguments().getString(ARG_LAST_NAME, ""));
    }

    /**
     * This writes straight into the views, so it only works after onCreateView has run.
     */
    public void setup(String clockName, String email, String firstName, String lastName) {
        clockNameView.setText(clockName);
        emailView.setText(email);
        firstNameView.setText(firstName);
        lastNameView.setText(lastName);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (AccountFragment.Listener) context;
        } catch (ClassCastException e) {
            // The cast fails at attach time when the host doesn't implement
            // AccountFragment.Listener, and it is rethrown with the context in the message.
            throw new ClassCastException(context.toString() + " must implement OnItemClickedListener");
        }
    }


    @Override
    public void refresh() {
        // Also called from onCreateView, so the title is set on first display.
        showToolbar();
        getActivity().setTitle("Account Details");
    }
}
