/*
 * Binds Meeting objects to rows showing title, place, and the meeting date split into a day part
 * and a time part. Both parts come from the same date string, expected in the form "yyyy-MM-dd в
 * HH:mm". The day is parsed and reformatted with a month name, while the time is cut from the text
 * after the letter в.
 */
package ru.obvevex.mydiary.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;

import ru.obvevex.mydiary.R;
import ru.obvevex.mydiary.api.data.Meeting;

public class AdapterMeeting extends ArrayAdapter<Meeting> {

	private final Context context;
	private final List<Meeting> list;

	public AdapterMeeting(Context context, List<Meeting> list) {
		super(context, R.layout.listitem_meeting, list);
		this.context = context;
		this.list = list;
	}

	static class ViewHolder {
		protected TextView title;
		protected TextView place;
		protected TextView dateDay;
		protected TextView dateTime;
	}

	/**
	 * Returns the trimmed text after the first 'в', so "… в 18:30" gives "18:30"; with no 'в', or
	 * on an exception such as a null string, it returns an empty string.
	 */
	private static String getDateTime(String isoDate)
	{
		try
		{
			int index = isoDate.indexOf('в');
			if (index != -1)
			{
				return isoDate.substring(index + 1, isoDate.length()).trim();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return "";
	}

	private static String getDateDay(String isoDate)
	{
		try
		{
			// Parsing and formatting in the same zero-offset zone keeps the day from moving with
			// the device's time zone.
			SimpleTimeZone gmt0TimeZone = new SimpleTimeZone(0, "Out Timezone");
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd в HH:mm");
			formatter.setTimeZone(gmt0TimeZone);
			Date d = formatter.parse(isoDate);

			// No locale is passed, so the month name comes out in the device's default locale.
			SimpleDateFormat ruDateFormatter = new SimpleDateFormat("dd MMMM yyyy");
			ruDateFormatter.setTimeZone(gmt0TimeZone);
			return ruDateFormatter.format(d);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// If parsing fails, the raw date string is shown unchanged.
			return isoDate;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.listitem_meeting, null);
			holder = new ViewHolder();
			holder.title = convertView.findViewById(R.id.listitem_meeting_title);
			holder.place = convertView.findViewById(R.id.listitem_meeting_place);
			holder.dateDay = convertView.findViewById(R.id.listitem_meeting_dateDay);
			holder.dateTime = convertView.findViewById(R.id.listitem_meeting_dateTime);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Reads from the list given to the constructor rather than through getItem.
		Meeting meeting = list.get(position);
		holder.title.setText(meeting.getTitle());
		holder.place.setText(meeting.getPlace());
		holder.dateDay.setText(getDateDay(meeting.getDate()));
		holder.dateTime.setText(getDateTime(meeting.getDate()));

		return convertView;
	}
}
