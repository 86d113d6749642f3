/*
 * Binds each Child in the list to a listitem_child row showing its name and school. It also shows
 * a marker icon on the row whose id equals the child currently held by UserInfoManager. Rows are
 * recycled through a ViewHolder stored in the view tag, so the subview lookups run only when a row
 * is inflated.
 */
package ru.obvevex.mydiary.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.obvevex.mydiary.R;
import ru.obvevex.mydiary.api.data.Child;
import ru.obvevex.mydiary.manager.UserInfoManager;

public class AdapterChilds extends ArrayAdapter<Child> {
    private final Context context;
    /**
     * The list whose items getView reads by position.
     */
    private final List<Child> list;

    public AdapterChilds(Context context, List<Child> items) {
        super(context, R.layout.listitem_child, items);
        this.context = context;
        this.list = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no recycled row is available, so the layout is inflated and its
        // three subviews are looked up once and cached in the tag for later reuse.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.listitem_child, null);

            holder = new ViewHolder();
            holder.fio = convertView.findViewById(R.id.listitem_child_fio);
            holder.school = convertView.findViewById(R.id.listitem_child_school);
            holder.current = convertView.findViewById(R.id.listitem_child_current);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Child child = list.get(position);
        holder.fio.setText(child.getFio());
        holder.school.setText(child.getSchool());
        // The null check comes first because there may be no current child. The marker is set in
        // both branches because a recycled row may still show it from the position it held before.
        if (UserInfoManager.getCurrentChild() != null && child.getId() == UserInfoManager.getCurrentChild().getId()) {
            holder.current.setVisibility(View.VISIBLE);
        } else {
            holder.current.setVisibility(View.GONE);
        }

        return convertView;
    }

    static class ViewHolder {
        protected TextView fio;
        protected TextView school;
        protected ImageView current;
    }

}
