/*
 * Shows the current child's name and school in the header and decides which of two web-page
 * buttons to offer, nutrition (skud false) and skud (skud true). Their availability and URLs come
 * from a chain of background requests. Each kind first runs an availability request, then a URL
 * request if it is available. The skud-false kind runs first, then the chain moves to skud true,
 * and only that last step refreshes the buttons. All results live in UserInfoManager, keyed by
 * that boolean. Picking another child clears both kinds and restarts the chain, and a button opens
 * the stored URL either in the app or in an external browser.
 */
package ru.obvevex.mydiary.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.obvevex.mydiary.ActivityLogin;
import ru.obvevex.mydiary.ActivityNutrition;
import ru.obvevex.mydiary.R;
import ru.obvevex.mydiary.api.RequestNutritionAvailability;
import ru.obvevex.mydiary.api.RequestNutritionUrl;
import ru.obvevex.mydiary.api.Result;
import ru.obvevex.mydiary.api.ResultNutritionAvailability;
import ru.obvevex.mydiary.api.ResultNutritionUrl;
import ru.obvevex.mydiary.api.data.Child;
import ru.obvevex.mydiary.dialog.PopupChilds;
import ru.obvevex.mydiary.manager.AsyncRequest;
import ru.obvevex.mydiary.manager.AuthManager;
import ru.obvevex.mydiary.manager.UserInfoManager;
import ru.obvevex.mydiary.tools.Tools;

public class FragmentHeader extends Fragment implements View.OnClickListener {
	public static final String TAG = "FragmentHeader";

	private Activity mActivity;
	private TextView mTVChild;
	private TextView mTVSchool;
	private View mChildContainer;
	private View btnNutrition;
	private View btnSkud;
	private View btnMore;
	private AlertDialog logoutDialog;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Kept from attach and used for requests, the children popup and starting activities; the
		// cast fails unless the host is an Activity.
		this.mActivity = (Activity) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflated with a null parent, so the root's layout params are not resolved against a
		// container.
		View v = inflater.inflate(R.layout.fragment_header, null);

		mTVChild = v.findViewById(R.id.header_child);
		mTVSchool = v.findViewById(R.id.header_school);
		mChildContainer = v.findViewById(R.id.header_child_container);
		mChildContainer.setOnClickListener(this);
		btnNutrition = v.findViewById(R.id.btn_nutrition);
		btnNutrition.setOnClickListener(this);
		btnSkud = v.findViewById(R.id.btn_skud);
		btnSkud.setOnClickListener(this);
		btnMore = v.findViewById(R.id.btn_more);
		btnMore.setOnClickListener(this);
		// This button goes straight to the logout dialog, while the container opens the children
		// popup.
		v.findViewById(R.id.btn_header_child).setOnClickListener(this);

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Called here rather than in onCreateView because setNutritionAvailability does nothing
		// while getView() is still null.
		updateChildText();
		checkNutritionAvailability();
	}

	private void updateChildText() {
		Child child = UserInfoManager.getCurrentChild();
		if (mTVChild != null && child != null) {
			mTVChild.setText(child.getFio());
		}
		if (mTVSchool != null && child != null) {
			String schoolName = child.getSchool();
			// Keeps only the part before the first comma: "School 5, City" becomes "School 5"; a
			// name without a comma is shown whole.
			int cDelimiter = schoolName.indexOf(',');
			if (cDelimiter != -1) {
				schoolName = schoolName.substring(0, cDelimiter);
			}
			mTVSchool.setText(schoolName);
		}
	}

	private void updateChildNutritionUrl() {
		// Clears availability, URL and update time for both kinds, so setNutritionAvailability
		// then hides every button until the restarted chain fills them in again.
		UserInfoManager.setNutritionAvailability(false, false);
		UserInfoManager.setNutritionAvailability(true, false);
		UserInfoManager.setNutritionUrl(false, null);
		UserInfoManager.setNutritionUrl(true, null);
		UserInfoManager.setNutritionUpdateTime(false, 0);
		UserInfoManager.setNutritionUpdateTime(true, 0);
		setNutritionAvailability();
		new AsyncGetNutritionAvailability(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void checkNutritionAvailability() {
		// If either kind is due, the whole chain reruns from the skud-false kind and covers both;
		// otherwise the stored values drive the buttons directly.
		if (UserInfoManager.needToUpdateNutritionData(true) || UserInfoManager.needToUpdateNutritionData(false)) {
			new AsyncGetNutritionAvailability(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			setNutritionAvailability();
		}
	}

	private void setNutritionAvailability() {
		// Request callbacks can arrive after the view is gone; this guard keeps them from touching
		// views.
		if (getView() == null || getContext() == null || getActivity() == null) {
			return;
		}

		boolean isNutritionAvailable = UserInfoManager.isNutritionAvailable(false) && !TextUtils.isEmpty(UserInfoManager.getNutritionUrl(false));
		boolean isSkudAvailable = UserInfoManager.isNutritionAvailable(true) && !TextUtils.isEmpty(UserInfoManager.getNutritionUrl(true));

		// Both kinds available: a single "more" button whose menu offers both. One available: its
		// own button. None: all three hidden.
		if (isNutritionAvailable && isSkudAvailable) {
			btnNutrition.setVisibility(View.GONE);
			btnSkud.setVisibility(View.GONE);
			btnMore.setVisibility(View.VISIBLE);
		} else if (isNutritionAvailable) {
			btnNutrition.setVisibility(View.VISIBLE);
			btnSkud.setVisibility(View.GONE);
			btnMore.setVisibility(View.GONE);
		} else if (isSkudAvailable) {
			btnNutrition.setVisibility(View.GONE);
			btnSkud.setVisibility(View.VISIBLE);
			btnMore.setVisibility(View.GONE);
		} else {
			btnNutrition.setVisibility(View.GONE);
			btnSkud.setVisibility(View.GONE);
			btnMore.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.header_child_container:
				showChildrenPopup();
				break;
			case R.id.btn_header_child:
				showLogoutDialog();
				break;
			case R.id.btn_nutrition:
				openNutrition(false);
				break;
			case R.id.btn_skud:
				openNutrition(true);
				break;
			case R.id.btn_more:
				moreButtonClicked();
				break;
		}
	}

	private void showChildrenPopup() {
		new PopupChilds(mActivity, new PopupChilds.OnPopupClickListener() {
			@Override
			public void onLogout() {
				showLogoutDialog();
			}

			@Override
			public void onChildChange(Child child) {
				// Only a different child, or a first choice when none is set, reloads anything;
				// picking the current child again does nothing.
				if (UserInfoManager.getCurrentChild() == null || !UserInfoManager.getCurrentChild().equals(child)) {
					UserInfoManager.setCurrentChild(child);
					updateChildText();
					updateChildNutritionUrl();
				}
			}
		}).show(mChildContainer);
	}

	protected void logout() {
		// Finishing the activity after starting the login screen drops it from the back stack, so
		// Back does not return to the signed-out header.
		AuthManager.logout(true);
		Intent intent = ActivityLogin.getIntent(mActivity);
		mActivity.startActivity(intent);
		mActivity.finish();
	}

	/**
	 * One step of the chain: asks whether the given kind is available, then hands off to the URL
	 * step or moves on to the next kind.
	 */
	private class AsyncGetNutritionAvailability extends AsyncRequest {

		private final boolean skud;

		public AsyncGetNutritionAvailability(boolean skud) {
			super(mActivity);
			this.skud = skud;
		}

		@Override
		protected Result doInBackground(Void... params) {
			// The request is built on the worker thread and stored in the inherited field before
			// delegating to super.doInBackground.
			request = new RequestNutritionAvailability(skud);
			return super.doInBackground(params);
		}

		@Override
		protected void onPostExecute(Result result) {
			super.onPostExecute(result);
			// With no child selected the answer is dropped and the chain stops here.
			if (UserInfoManager.getCurrentChild() == null) {
				return;
			}
			ResultNutritionAvailability r = (ResultNutritionAvailability) result;
			// Available: the flag is stored, and the URL step continues the chain for the same
			// kind.
			if (r != null && r.isAvailable()) {
				UserInfoManager.setNutritionAvailability(skud, true);
				new AsyncGetNutritionUrl(skud).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				// The update time is stamped only for an error-free "not available" answer; a
				// failed request leaves it unchanged.
				if (result != null && result.getError() == null && !r.isAvailable()) {
					UserInfoManager.setNutritionUpdateTime(skud, System.currentTimeMillis());
				}
				UserInfoManager.setNutritionAvailability(skud, false);
				UserInfoManager.setNutritionUrl(skud, null);
				// After the skud-true kind the chain ends by refreshing the buttons; after the
				// skud-false kind it moves on to skud true.
				if (skud) {
					setNutritionAvailability();
				} else {
					new AsyncGetNutritionAvailability(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}
	}

	private class AsyncGetNutritionUrl extends AsyncRequest {

		private final boolean skud;

		public AsyncGetNutritionUrl(boolean skud) {
			super(mActivity);
			this.skud = skud;
		}

		@Override
		protected Result doInBackground(Void... params) {
			try {
				// If no child is selected the call throws; the error is logged and null returned,
				// which onPostExecute handles as a missing URL.
				request = new RequestNutritionUrl(UserInfoManager.getCurrentChild().getId(), skud);
			} catch (Exception e) {
				Tools.logError(e);
				return null;
			}
			return super.doInBackground(params);
		}

		@Override
		protected void onPostExecute(Result result) {
			super.onPostExecute(result);
			ResultNutritionUrl r = (ResultNutritionUrl) result;
			// An empty URL marks the kind unavailable even though the availability step said yes.
			if (r != null && !TextUtils.isEmpty(r.getUrl())) {
				UserInfoManager.setNutritionUrl(skud, r.getUrl());
			} else {
				UserInfoManager.setNutritionAvailability(skud, false);
				UserInfoManager.setNutritionUrl(skud, null);
			}
			// Stamped after any error-free answer, including one with an empty URL.
			if (result != null && result.getError() == null) {
				UserInfoManager.setNutritionUpdateTime(skud, System.currentTimeMillis());
			}
			// Same hand-off as the availability step: skud false continues with skud true, and
			// skud true ends with the button refresh.
			if (skud) {
				setNutritionAvailability();
			} else {
				new AsyncGetNutritionAvailability(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	private void openNutrition(boolean skud) {
		// Shows an error toast when no URL is stored for this kind.
		if (TextUtils.isEmpty(UserInfoManager.getNutritionUrl(skud))) {
			Toast.makeText(mActivity, getString(R.string.error_get_data), Toast.LENGTH_SHORT).show();
			return;
		}
		String url = UserInfoManager.getNutritionUrl(skud);
		// Opens in the app only when the WebView passes the version check below; otherwise it
		// opens in an external browser, titled with the kind's label.
		if (isNutritionInAppSupported()) {
			mActivity.startActivity(ActivityNutrition.getInstance(mActivity, url));
		} else {
			Tools.openInExternalBrowser(getContext(), url, getString(skud ? R.string.header_skud : R.string.header_nutrition));
		}
	}

	private void moreButtonClicked() {
		// The menu is anchored to the "more" button, and every item click is consumed by returning
		// true.
		PopupMenu pm = new PopupMenu(getContext(), btnMore);
		MenuInflater inflater = pm.getMenuInflater();
		inflater.inflate(R.menu.menu_nutrition, pm.getMenu());
		pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
					case R.id.skud:
						openNutrition(true);
						break;
					case R.id.nutrition:
						openNutrition(false);
						break;
				}
				return true;
			}
		});
		pm.show();
	}

	private boolean isNutritionInAppSupported() {
		try {
			// A throwaway WebView is created only to read its user agent; any exception makes the
			// check return false, so the external browser is used.
			WebView webView = new WebView(getContext());
			String userAgent = webView.getSettings().getUserAgentString();

			Pattern pattern = Pattern.compile("chrome/(\\d+)\\.(\\d+)\\.(\\d+)", Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(userAgent);
			List<String> matches = new ArrayList<>();
			// Collects the groups of every match in order, but only the first three, from the
			// first chrome/x.y.z occurrence, are read.
			while (matcher.find()) {
				for (int i = 1; i <= matcher.groupCount(); i++) {
					matches.add(matcher.group(i));
				}
			}
			// Example: "Chrome/80.0.3987.99" gives 80, 0, 3987; 80 >= 74 and 3987 >= 3729, so the
			// result is true. "Chrome/74.0.3000.1" gives build 3000 < 3729, so the result is
			// false.
			if (matches.size() > 2) {
				int major = Integer.parseInt(matches.get(0));
				int minor = Integer.parseInt(matches.get(1));
				int build = Integer.parseInt(matches.get(2));

				boolean minOk1 = minor >= 0; // 74.0.3729
				boolean minOk2 = build >= 3729;

				if (major >= 74) {
					if (!minOk1) {
						return false;
					} else {
						return minOk2;
					}
				}
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	private void showLogoutDialog() {
		// Builds a new dialog only when none is showing, so repeated taps do not stack dialogs.
		if (logoutDialog == null || !logoutDialog.isShowing()) {
			logoutDialog = new AlertDialog.Builder(getContext())
					.setMessage(R.string.popup_childs_dialog_logout)
					.setPositiveButton(R.string.popup_childs_logout, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Logs out first; the dialog is dismissed afterwards through the field
							// that holds it.
							logout();
							logoutDialog.dismiss();
						}
					})
					.setNegativeButton(R.string.popup_childs_dialog_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							logoutDialog.dismiss();
						}
					}).show();
		}
	}
}
