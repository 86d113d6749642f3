/*
 * Drop-down popup that lists the user's children from UserInfoManager and offers a logout button.
 * The constructor builds the content and wiring, and show sets the size and style and anchors it
 * under a view. A child tap and logout each tell the optional listener first and then dismiss the
 * window.
 */
package ru.obvevex.mydiary.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;

import ru.obvevex.mydiary.R;
import ru.obvevex.mydiary.adapter.AdapterChilds;
import ru.obvevex.mydiary.api.data.Child;
import ru.obvevex.mydiary.manager.UserInfoManager;
import ru.obvevex.mydiary.tools.Tools;

public class PopupChilds implements View.OnClickListener {

    private Context mContext;
    private PopupWindow mPopupWindow;
    private OnPopupClickListener mListener;

    public PopupChilds(Context context, OnPopupClickListener listener) {

        mListener = listener;
        mContext = context;

        mPopupWindow = new PopupWindow(context);

        // Touches outside the window close it and are consumed; other touches pass on.
        mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    mPopupWindow.dismiss();
                    return true;
                }

                return false;
            }
        });

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View rootView = layoutInflater.inflate(R.layout.popup_childs, null);

        View btnLogout = rootView.findViewById(R.id.popup_childs_logout);
        btnLogout.setOnClickListener(this);

        ListView listChilds = rootView.findViewById(R.id.popup_childs_list_childs);
        AdapterChilds adapterChilds;

        // If the user info or its children cannot be read, building the adapter throws and the
        // constructor returns before any content view is set.
        try {
            adapterChilds = new AdapterChilds(mContext, UserInfoManager.getUserInfo().getChilds());
        } catch (Exception ex) {
            //we havent fetched user info
            mPopupWindow.dismiss();
            return;
        }
        listChilds.setAdapter(adapterChilds);

        listChilds.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Takes the adapter from the parent view instead of the constructor's local, so
                // the child comes from the list that was tapped.
                AdapterChilds adapterChilds = (AdapterChilds) parent.getAdapter();
                Child updatedChild = adapterChilds.getItem(position);
                changeCurrentChild(updatedChild);
            }
        });

        mPopupWindow.setContentView(rootView);
    }

    public void show(View parentView) {
        // 240 dp in pixels, also used below to centre the popup.
        int popupWidth = (int) Tools.convertDpToPixel(240);

        mPopupWindow.setWidth(popupWidth);
        mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        mPopupWindow.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.popup_background));

        // The x offset centres the popup under the anchor: a 600 px anchor and a 480 px popup give
        // 300 - 240 = 60 px.
        mPopupWindow.showAsDropDown(parentView, parentView.getWidth() / 2 - popupWidth / 2, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.popup_childs_logout:
                logout();
                break;
        }
    }

    private void logout() {
        if (mListener != null) {
            mListener.onLogout();
        }
        mPopupWindow.dismiss();
    }

    /**
     * With no listener set, the popup only closes.
     */
    protected void changeCurrentChild(Child updatedChild) {
        if (mListener != null) {
            mListener.onChildChange(updatedChild);
        }
        mPopupWindow.dismiss();
    }

    /**
     * Implemented by the caller to act on logout or on a newly chosen child.
     */
    public interface OnPopupClickListener {
        void onLogout();

        void onChildChange(Child updatedChild);
    }
}
