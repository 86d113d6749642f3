/*
 * Shows a list of Score entries as an expandable list in which each Score is one group with
 * exactly one child. The group row shows the formatted date, an arrow for the expanded state and
 * all the score's marks joined into one line. The child row stacks one block per ScoreItem, with a
 * line per mark giving its reason and value. Whether each mark line also names its subject depends
 * on the isAllSubjects flag, read each time a child is bound.
 */
package ru.obvevex.mydiary.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.obvevex.mydiary.R;
import ru.obvevex.mydiary.api.data.Mark;
import ru.obvevex.mydiary.api.data.Score;
import ru.obvevex.mydiary.api.data.ScoreItem;
import ru.obvevex.mydiary.tools.DateTools;

public class AdapterScores extends BaseExpandableListAdapter{
	private Context mContext;
	/**
	 * Held as given, not copied.
	 */
	private ArrayList<Score> mGroups;
	private LayoutInflater inflater;
	/**
	 * Read in getChildView; a change takes effect on child rows bound after it.
	 */
	private boolean isAllSubjects;
	
	public AdapterScores(Context context, ArrayList<Score> scores) 
	{
		mContext = context;
        mGroups = scores;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
	
	public void setIsAllSubjects(boolean value)
	{
		isAllSubjects = value;
	}

	@Override
	public int getGroupCount() {
		return mGroups.size();
	}

	/**
	 * Each group has a single child that renders the whole score, so getChild returns the group's
	 * own Score.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mGroups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mGroups.get(groupPosition);
	}

	/**
	 * Ids are plain positions, which is why hasStableIds reports false.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return groupPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		ViewGroupHolder holder;
        if (convertView == null) {
        	convertView = inflater.inflate(R.layout.listitem_score_group, null);
			
			holder = new ViewGroupHolder();
	        holder.title = convertView.findViewById(R.id.listitem_score_group_title);
	        holder.mark = convertView.findViewById(R.id.listitem_score_group_mark);
	        holder.indicator = convertView.findViewById(R.id.listitem_score_group_indicator);
			convertView.setTag(holder);
		} 
		else 
		{
			holder = (ViewGroupHolder) convertView.getTag();
		}
        
        if (isExpanded)
        {
        	holder.indicator.setImageResource(R.drawable.arrow_up);
        }
        else
        {
        	holder.indicator.setImageResource(R.drawable.arrow_down);
        }
		
		Score score = mGroups.get(groupPosition);
		// The date string is passed with its input pattern "yyyy-MM-dd" to DateTools for display.
		holder.title.setText(DateTools.formatDDMMMM("yyyy-MM-dd", score.getDate()));
		String marksText = "";
		// Marks within one item are joined by "," and items by ", ", so items with marks 5,4 and 3
		// give "5,4, 3"; an item without marks still adds its separator, as in "5, , 3".
		for (int i = 0; i < score.getScoreItems().size(); i++)
		{
			ArrayList<Mark> marks = score.getScoreItems().get(i).getMarks();
			for (int j = 0; j < marks.size(); j++)
			{
				String mark = marks.get(j).getMark();
				if (j == 0)
				{
					marksText += mark;
				}
				else
				{
					marksText += ("," + mark);
				}
			}
			if (i < score.getScoreItems().size()-1)
			{
				marksText += ", ";
			}
		}
		holder.mark.setText(marksText);
		
        return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = new LinearLayout(mContext);
			// Rows of the list need AbsListView.LayoutParams, so the container built in code gets
			// them explicitly.
			convertView.setLayoutParams(new AbsListView.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			((LinearLayout) convertView).setOrientation(LinearLayout.VERTICAL);
		}

		LinearLayout layout = (LinearLayout) convertView;
		// The child view is rebuilt on every bind, so a recycled container never keeps blocks of
		// another score.
		layout.removeAllViews();
		Score score = mGroups.get(groupPosition);

		for (ScoreItem scoreItem:score.getScoreItems())
		{
			View scoreItemLayout = inflater.inflate(R.layout.listitem_score_child,null);
			
			ViewGroup markContainer = scoreItemLayout.findViewById(R.id.listitem_score_child_markContainer);

			for (int markIndex = 0; markIndex < scoreItem.getMarks().size(); markIndex ++)
			{
				Mark mark = scoreItem.getMarks().get(markIndex);

				// Each mark line is inflated without a parent and added to its item's mark
				// container.
				View markLayout = inflater.inflate(R.layout.listitem_score_child_mark,null);
				TextView subject = markLayout.findViewById(R.id.listitem_score_child_subject);
				TextView title = markLayout.findViewById(R.id.listitem_score_child_reason);
				TextView markView = markLayout.findViewById(R.id.listitem_score_child_mark);

				subject.setText(scoreItem.getSubject());
				// The subject name is set on every line but shown only when the list spans all
				// subjects.
				if (isAllSubjects == false)
				{
					subject.setVisibility(View.GONE);
				}
				else
				{
					subject.setVisibility(View.VISIBLE);
				}
				
				title.setText(mark.getTitle());
				markView.setText(mark.getMark());
				markContainer.addView(markLayout);
			}
			layout.addView(scoreItemLayout);
		}

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Cached in the group row's tag so recycled group rows skip the lookups.
	 */
	static class ViewGroupHolder
	{
        TextView title;
        TextView mark;
        ImageView indicator;
    }
	

}
