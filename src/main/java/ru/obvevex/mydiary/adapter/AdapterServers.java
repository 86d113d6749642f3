/*
 * Binds Server objects to single-line rows that show each server's name, reusing recycled rows
 * through a holder kept in the row's tag.
 */
package ru.obvevex.mydiary.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ru.obvevex.mydiary.R;
import ru.obvevex.mydiary.api.Server;

public class AdapterServers extends ArrayAdapter<Server> {

	private final Context context;
	private final List<Server> list;

	public AdapterServers(Context context, List<Server> list) {
		super(context, R.layout.listitem_server, list);
		this.context = context;
		this.list = list;
	}

	static class ViewHolder {
		protected TextView title;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// The inflater is fetched only when a new row is built; recycled rows skip it.
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.listitem_server, null);
			holder = new ViewHolder();
			holder.title = convertView.findViewById(R.id.listitem_server_title);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Reads from the list given to the constructor, the same list passed to ArrayAdapter.
		Server server = list.get(position);
		holder.title.setText(server.getName());

		return convertView;
	}

}
