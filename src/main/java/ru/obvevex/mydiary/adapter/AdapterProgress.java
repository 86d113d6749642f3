/*
 * Binds Progress objects to rows with a title and three scores, self, class-year and level, each
 * shown as text and as a progress bar. Every score arrives as a string and goes through the same
 * steps. A null or empty value clears both label and bar; otherwise the text is shown as is and a
 * bar value is derived from its number.
 */
package ru.obvevex.mydiary.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import ru.obvevex.mydiary.R;
import ru.obvevex.mydiary.api.data.Progress;

public class AdapterProgress extends ArrayAdapter<Progress>{
	private final Context context;
	private final List<Progress> list;

	public AdapterProgress(Context context, List<Progress> list) {
		super(context, R.layout.listitem_progress, list);
		this.context = context;
		this.list = list;
	}

	/**
	 * Holds the seven views of one row, cached in its tag so recycled rows skip the lookups.
	 */
	static class ViewHolder {
		protected TextView title;
		protected TextView self;
		protected TextView classYear;
		protected TextView level;
		protected ProgressBar barSelf;
		protected ProgressBar barClassYear;
		protected ProgressBar barLevel;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.listitem_progress, null);
			holder = new ViewHolder();
			holder.title = convertView.findViewById(R.id.listitem_progress_title);
			holder.self = convertView.findViewById(R.id.listitem_progress_self);
			holder.classYear = convertView.findViewById(R.id.listitem_progress_classyear);
			holder.level = convertView.findViewById(R.id.listitem_progress_level);
			holder.barSelf = convertView.findViewById(R.id.progressbar_self);
			holder.barClassYear = convertView.findViewById(R.id.progressbar_classyear);
			holder.barLevel = convertView.findViewById(R.id.progressbar_level);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// ArrayAdapter's getItem reads the list handed to its constructor, the same one getCount
		// measures.
		Progress progress = getItem(position);
		holder.title.setText(progress.getTitle());
		// A null or empty value empties the label and the bar, as a recycled row may hold another
		// item's values.
		if (progress.getSelf() != null && !progress.getSelf().equals("")) {
			holder.self.setText(progress.getSelf());
			try {
				// The score is scaled by ten, truncated and taken modulo 51, so "4.5" gives 45 and
				// "5.0" gives 50, while "5.5" gives 55 % 51 = 4; text that does not parse as a
				// number leaves the bar at 0.
				int selfScore = ((int) (Double.parseDouble(progress.getSelf()) *10))%51;
				holder.barSelf.setProgress(selfScore);
			} catch (Exception e) {
				holder.barSelf.setProgress(0);
			}
		} else {
			holder.self.setText("");
			holder.barSelf.setProgress(0);
		}
		if (progress.getClassYear() != null && !progress.getClassYear().equals("")) {
			holder.classYear.setText(progress.getClassYear());
			try {
				// Same derivation as for the self score.
				int classYearScore = ((int) (Double.parseDouble(progress.getClassYear()) *10))%51;
				holder.barClassYear.setProgress(classYearScore);
			} catch (Exception e) {
				holder.barClassYear.setProgress(0);
			}
		} else {
			holder.classYear.setText("");
			holder.barClassYear.setProgress(0);
		}
		if (progress.getLevel() != null && !progress.getLevel().equals("")) {
			holder.level.setText(progress.getLevel());
			try {
				// Same derivation as for the self score.
				int levelScore = ((int) (Double.parseDouble(progress.getLevel()) *10))%51;
				holder.barLevel.setProgress(levelScore);
			} catch (Exception e) {
				holder.barLevel.setProgress(0);
			}
		} else {
			holder.level.setText("");
			holder.barLevel.setProgress(0);
		}
		return convertView;
	}

	@Override
	public int getCount() {
		return list.size();
	}

}
