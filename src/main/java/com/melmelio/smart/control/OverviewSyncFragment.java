/*
 * Shows the sync introduction page with an underlined login link. The link's visibility depends on
 * whether the current Parse user matches an Android account of type com.melmelio. When there is no
 * Parse user but such an account exists, onStart logs in in the background with that account's
 * name and stored password and sets the link in the callback. Clicking the link starts the system
 * add-account flow.
 */
package com.melmelio.smart.control;

import android.accounts.Account;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmelio.core.cloud.AccountManager;
import com.melmelio.core.util.AccountUtils;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

public class OverviewSyncFragment extends OverviewFragment implements View.OnClickListener {
	private TextView mLogIn;

	/**
	 * Returns this subclass, so the sync page gets its own layout and login link, with the three
	 * resource ids stored as arguments.
	 */
	public static OverviewSyncFragment instantiate(int image, int title, int summary) {
		Bundle data = new Bundle();
		data.putInt("image", image);
		data.putInt("title", title);
		data.putInt("summary", summary);

		OverviewSyncFragment fragment = new OverviewSyncFragment();
		fragment.setArguments(data);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_overview_sync, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mLogIn = (TextView) view.findViewById(R.id.log_in);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// OR keeps the existing paint flags and adds underlining; mLogIn was already set in
		// onViewCreated, which runs before this.
		mLogIn.setPaintFlags(mLogIn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		mLogIn.setOnClickListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();

		ParseUser user = ParseUser.getCurrentUser();
		AccountManager mgr = AccountManager.getInstance(getActivity().getApplicationContext());
		Account[] accts = mgr.getAccountsByType("com.melmelio");

		// With a Parse user, the link is hidden only if an account of type "com.melmelio" has that
		// user's email as its name. Otherwise the code falls through and shows it.
		if (user != null) {
			String username = user.getEmail();
			String accountname;

			for (Account acct : accts) {
				accountname = acct.name;

				if (accountname.equals(username)) {
					mLogIn.setVisibility(View.GONE);
					return;
				}
			}

		} else if (accts.length > 0) {
			// With no Parse user, only the first account is tried, even if several exist.
			final Account acct = accts[0];

			ParseUser.logInInBackground(acct.name, mgr.getAccountManager().getPassword(acct), new LogInCallback() {
				@Override
				public void done(ParseUser user, ParseException e) {
					// Reset whether or not the login succeeded.
					AccountUtils.mIsLoggedOut = false;
					
					if (user != null) {
						// Ties the current installation to the logged-in user and saves it
						// asynchronously.
						ParseInstallation installation = ParseInstallation.getCurrentInstallation();
						installation.put("user", user);
						installation.saveInBackground();
						mLogIn.setVisibility(View.GONE);
					} else {
						mLogIn.setVisibility(View.VISIBLE);
					}
				}
			});

			// Returns so the last line does not show the link before the login result arrives;
			// until then the link keeps its current visibility.
			return;
		}

		// Reached when a Parse user has no matching account, or when there is neither a user nor
		// an account.
		mLogIn.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View view) {
		AccountManager mgr = AccountManager.getInstance(getActivity().getApplicationContext());

		// Starts the system add-account flow for type "com.melmelio" with token type "oauth2".
		mgr.getAccountManager().addAccount("com.melmelio", "oauth2", null, null, getActivity(), null, null);
	}
}
