/*
 * Feeds an ExpandableListView with one group per Lesson. Each group header shows the discipline,
 * lesson time, joined marks and a hint icon. The group's single child row holds teacher, room,
 * homework, next homework, materials, mark details, attendance, comment, remark and topic. Child
 * sections are rebuilt on each bind by clearing their containers and appending inflated item
 * views. Strings passing isUrl become clickable link rows, and other text is rendered as linkified
 * HTML. Link clicks and unseen remarks are reported to the listener given to the constructor, and
 * long presses copy homework text to the clipboard.
 */
package ru.obvevex.mydiary.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import ru.obvevex.mydiary.R;
import ru.obvevex.mydiary.api.data.AdditionalMaterial;
import ru.obvevex.mydiary.api.data.IndividualHomeWork;
import ru.obvevex.mydiary.api.data.Lesson;
import ru.obvevex.mydiary.api.data.LessonInfo;
import ru.obvevex.mydiary.api.data.Mark;
import ru.obvevex.mydiary.api.data.ShowFile;

/**
 * Адаптер списка с оценками
 */

public class AdapterDiary extends BaseExpandableListAdapter {

    private final Context mContext;
    /**
     * Lessons are read by position. Group and child ids are positions too, so reordering this list
     * changes which lesson an id refers to.
     */
    private final ArrayList<Lesson> mGroups;
    /**
     * Used only for the group and child rows. The small item views appended inside the child row
     * are created with View.inflate and mContext.
     */
    private final LayoutInflater inflater;

    /**
     * Callbacks to the host. A link-row click passes a ShowFile built from the link text.
     * onRemarkSeen is raised while binding a lesson whose remark is shown, has an empty seen time
     * and has a positive remark id.
     */
    public interface OnAdapterDiaryListener {

        void onAdapterDiaryUrlClick(ShowFile file);

        void onRemarkSeen(Lesson lesson);

    }

    private final OnAdapterDiaryListener onAdapterDiaryListener;

    public AdapterDiary(Context context, ArrayList<Lesson> groups, OnAdapterDiaryListener listener) {
        this.mContext = context;
        this.mGroups = groups;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.onAdapterDiaryListener = listener;
    }

    /**
     * Each group has exactly one child, which is the same Lesson as the group, so childPosition is
     * ignored.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mGroups.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return groupPosition;
    }

    /**
     * Exactly one child per lesson; that single row carries every detail section.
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
    public int getGroupCount() {
        return mGroups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view;
        ViewGroupHolder holder;
        // A recycled view is reused only when its tag is a group holder. Anything else, including
        // a null view or one tagged with a child holder, gets a fresh inflation, so the cast below
        // cannot hit the wrong holder type.
        if (convertView != null && convertView.getTag() instanceof ViewGroupHolder) {
            view = convertView;
            holder = (ViewGroupHolder) view.getTag();
        } else {
            view = inflater.inflate(R.layout.listitem_diary_group, null);

            holder = new ViewGroupHolder();
            holder.title = view.findViewById(R.id.listitem_diary_group_title);
            holder.time = view.findViewById(R.id.listitem_diary_group_time);
            holder.mark = view.findViewById(R.id.listitem_diary_group_mark);
            holder.icHintComment = view.findViewById(R.id.listitem_diary_group_hint_comment);
            holder.indicator = view.findViewById(R.id.listitem_diary_group_indicator);

            view.setTag(holder);
        }

        // The arrow follows the expanded state and is set on every bind because holders are reused
        // across positions.
        if (isExpanded) {
            holder.indicator.setImageResource(R.drawable.arrow_up);
        } else {
            holder.indicator.setImageResource(R.drawable.arrow_down);
        }

        Lesson lesson = mGroups.get(groupPosition);

        // The hint icon shows when the lesson has a comment or, failing that, a non-empty
        // attendance legend, and hides only when both are empty. getAttendance() is dereferenced
        // without a null check, so every lesson must carry an attendance object.
        if (lesson.getComment() == null || lesson.getComment().isEmpty()) {
            if (lesson.getAttendance().getLegend() == null || lesson.getAttendance().getLegend().isEmpty()) {
                holder.icHintComment.setVisibility(View.GONE);
            } else {
                holder.icHintComment.setVisibility(View.VISIBLE);
            }
        } else {
            holder.icHintComment.setVisibility(View.VISIBLE);
        }

        holder.title.setText(lesson.getDiscipline());
        LessonInfo lessonInfo = lesson.getLessonInfo();
        // For example, title "2", from "09:00" and to "09:45" are shown as "2 (09:00 - 09:45)".
        holder.time.setText(lessonInfo.getTitle() + " (" + lessonInfo.getTimeFrom() + " - " + lessonInfo.getTimeTo() + ")");

        // Joins mark values in list order with ", ". Marks "5", "4" and "3" give "5, 4, 3". With
        // no marks the text is set to empty, which also clears text left over from a recycled row.
        String marks = "";
        if (lesson.getMarks().size() > 0) {
            for (int i = 0; i < lesson.getMarks().size(); i++) {
                Mark mark = lesson.getMarks().get(i);
                String markText = mark.getMark();
                if (i != 0) {
                    markText = marks + ", " + markText;
                }
                marks = markText;
            }
        }
        holder.mark.setText(marks);

        return view;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view;
        ViewChildHolder holder;
        // Same reuse rule as the group row: only a view tagged with a child holder is reused,
        // otherwise the child layout is inflated and its fourteen subviews are cached.
        if (convertView != null && convertView.getTag() instanceof ViewChildHolder) {
            view = convertView;
            holder = (ViewChildHolder) view.getTag();
        } else {
            view = inflater.inflate(R.layout.listitem_diary_child, null);

            holder = new ViewChildHolder();
            holder.teacher = view.findViewById(R.id.listitem_diary_child_teacher);
            holder.containerHomework = view.findViewById(R.id.list_diary_child_containerHomework);
            holder.containerNextHomework = view.findViewById(R.id.list_diary_child_container_next_homework);
            holder.containerMarkDescriptions = view.findViewById(R.id.list_diary_child_containerMarkDescription);
            holder.room = view.findViewById(R.id.listitem_diary_child_room);
            holder.attendance = view.findViewById(R.id.listitem_diary_child_attendance);
            holder.comment = view.findViewById(R.id.listitem_diary_child_comment);
            holder.remark = view.findViewById(R.id.listitem_diary_child_remark);
            holder.theme = view.findViewById(R.id.listitem_diary_child_theme);

            holder.attendanceContainer = view.findViewById(R.id.listitem_diary_child_attendance_container);
            holder.commentContainer = view.findViewById(R.id.listitem_diary_child_comment_container);
            holder.remarkContainer = view.findViewById(R.id.listitem_diary_child_remark_container);
            holder.markContainer = view.findViewById(R.id.listitem_diary_child_mark_container);
            holder.homeworkContainer = view.findViewById(R.id.listitem_diary_child_homework_container);
            holder.nextHomeworkContainer = view.findViewById(R.id.listitem_diary_child_next_homework_container);

            view.setTag(holder);
        }

        Lesson lesson = mGroups.get(groupPosition);

        holder.teacher.setText(lesson.getTeacher());
        holder.room.setText(lesson.getRoom());
        // The homework section starts hidden and empty on every bind. The plain, individual and
        // digital homework blocks below, and the additional materials, all append into
        // containerHomework and show the section if they have entries. Only plain homework adds
        // the title row.
        holder.homeworkContainer.setVisibility(View.GONE);
        holder.containerHomework.removeAllViews();
        if (lesson.getHomeworks() != null && !lesson.getHomeworks().isEmpty()) {
            holder.homeworkContainer.setVisibility(View.VISIBLE);
            View homeworkCommon = getHomeWorkTitleView(mContext.getResources().getString(R.string.listitem_diary_child_homework));
            holder.containerHomework.addView(homeworkCommon);
            for (int i = 0; i < lesson.getHomeworks().size(); i++) {
                String homeWorkString = lesson.getHomeworks().get(i);

                // Strings accepted by isUrl become clickable link rows; everything else is
                // rendered as HTML text with its own links.
                if (isUrl(homeWorkString)) {
                    View urlView = getUrlView(homeWorkString);
                    holder.containerHomework.addView(urlView);
                } else {
                    View contentView = getHomeWorkContentView(homeWorkString);
                    holder.containerHomework.addView(contentView);
                }
            }
        }

        if (lesson.getIndividualhomeworks() != null && lesson.getIndividualhomeworks().size() > 0) {
            holder.homeworkContainer.setVisibility(View.VISIBLE);
            for (int i = 0; i < lesson.getIndividualhomeworks().size(); i++) {
                IndividualHomeWork individualHomeWork = lesson.getIndividualhomeworks().get(i);
                // The third argument is true when the item has a URL, which makes getSubView drop
                // the bottom padding so the link row added right after sits under it. getUrl() is
                // called without a null check, so it must return a string.
                View subView = getHomeWorkSubView(individualHomeWork.getTitle(), individualHomeWork.getName(), individualHomeWork.getUrl().length() > 0);
                holder.containerHomework.addView(subView);
                if (individualHomeWork.getUrl().length() > 0) {
                    View viewUrl = getUrlView(individualHomeWork.getUrl());
                    holder.containerHomework.addView(viewUrl);
                }
            }
        }

        if (lesson.getDigitalHomeworks() != null && lesson.getDigitalHomeworks().size() > 0) {
            holder.homeworkContainer.setVisibility(View.VISIBLE);
            for (int i = 0; i < lesson.getDigitalHomeworks().size(); i++) {
                IndividualHomeWork digitalHomeWork = lesson.getDigitalHomeworks().get(i);
                View subView = getHomeWorkSubView(digitalHomeWork.getTitle(), digitalHomeWork.getName(), digitalHomeWork.getUrl().length() > 0);
                holder.containerHomework.addView(subView);
                if (digitalHomeWork.getUrl().length() > 0) {
                    View viewUrl = getUrlView(digitalHomeWork.getUrl());
                    holder.containerHomework.addView(viewUrl);
                }
            }
        }

        // Next-lesson homework follows the same steps as the block above, but uses its own
        // container and section and its own title string.
        holder.nextHomeworkContainer.setVisibility(View.GONE);
        holder.containerNextHomework.removeAllViews();
        if (lesson.getNextHomeWorks() != null && !lesson.getNextHomeWorks().isEmpty()) {
            holder.nextHomeworkContainer.setVisibility(View.VISIBLE);
            final View nextHomeworkCommon = getHomeWorkTitleView(mContext.getResources().getString(R.string.listitem_diary_child_next_homework));
            holder.containerNextHomework.addView(nextHomeworkCommon);
            for (int i = 0; i < lesson.getNextHomeWorks().size(); i++) {
                String nextHomeWorkString = lesson.getNextHomeWorks().get(i);
                if (isUrl(nextHomeWorkString)) {
                    View urlView = getUrlView(nextHomeWorkString);
                    holder.containerNextHomework.addView(urlView);
                } else {
                    View contentView = getHomeWorkContentView(nextHomeWorkString);
                    holder.containerNextHomework.addView(contentView);
                }
            }
        }

        if (lesson.getNextIndividualHomeWorks() != null && lesson.getNextIndividualHomeWorks().size() > 0) {
            holder.nextHomeworkContainer.setVisibility(View.VISIBLE);
            for (int i = 0; i < lesson.getNextIndividualHomeWorks().size(); i++) {
                IndividualHomeWork nextIndividualHomeWork = lesson.getNextIndividualHomeWorks().get(i);
                View subView = getHomeWorkSubView(nextIndividualHomeWork.getTitle(), nextIndividualHomeWork.getName(), nextIndividualHomeWork.getUrl().length() > 0);
                holder.containerNextHomework.addView(subView);
                if (nextIndividualHomeWork.getUrl().length() > 0) {
                    View viewUrl = getUrlView(nextIndividualHomeWork.getUrl());
                    holder.containerNextHomework.addView(viewUrl);
                }
            }
        }

        // Digital homework for the next lesson is appended after individual homework, in the same
        // container.
        if (lesson.getNextDigitalHomeWorks() != null && lesson.getNextDigitalHomeWorks().size() > 0) {
            holder.nextHomeworkContainer.setVisibility(View.VISIBLE);
            for (int i = 0; i < lesson.getNextDigitalHomeWorks().size(); i++) {
                IndividualHomeWork nextDigitalHomeWork = lesson.getNextDigitalHomeWorks().get(i);
                View subView = getHomeWorkSubView(nextDigitalHomeWork.getTitle(), nextDigitalHomeWork.getName(), nextDigitalHomeWork.getUrl().length() > 0);
                holder.containerNextHomework.addView(subView);
                if (nextDigitalHomeWork.getUrl().length() > 0) {
                    View viewUrl = getUrlView(nextDigitalHomeWork.getUrl());
                    holder.containerNextHomework.addView(viewUrl);
                }
            }
        }

        // Additional materials are appended to the current homework container after every homework
        // entry. Each one gets a fixed title, its own title as description, and one link row per
        // URL in getUrls().
        if (lesson.getAdditionalMaterials() != null && lesson.getAdditionalMaterials().size() > 0) {
            holder.homeworkContainer.setVisibility(View.VISIBLE);
            for (int i = 0; i < lesson.getAdditionalMaterials().size(); i++) {
                AdditionalMaterial additionalMaterial = lesson.getAdditionalMaterials().get(i);
                View subView = getAdditionalMaterialsSubView(mContext.getResources().getString(R.string.listitem_diary_child_addmat), additionalMaterial.getTitle(), additionalMaterial.getUrls().size() > 0);
                holder.containerHomework.addView(subView);
                for (int j = 0; j < additionalMaterial.getUrls().size(); j++) {
                    View viewUrl = getUrlView(additionalMaterial.getUrls().get(j));
                    holder.containerHomework.addView(viewUrl);
                }
            }
        }

        // Mark details are cleared on every bind. Unlike the homework sections, the mark section's
        // visibility is set in both branches below.
        holder.containerMarkDescriptions.removeAllViews();

        if (lesson.getMarks().size() > 0) {
            holder.markContainer.setVisibility(View.VISIBLE);
            for (int i = 0; i < lesson.getMarks().size(); i++) {
                Mark mark = lesson.getMarks().get(i);
                // For mark "5", reason "test" and comment "good", the description becomes "5
                // (test)  \ngood". An empty reason adds nothing after the two spaces.
                String description = mark.getMark() + "  ";
                String reason = !TextUtils.isEmpty(mark.getReason()) ?
                        "(" + mark.getReason() + ")" : "";
                description += reason;
                if (!TextUtils.isEmpty(mark.getComment())) {
                    description += "  \n" + mark.getComment();
                }

                View markView = getMarkSubView(mark.getTitle(), description);
                holder.containerMarkDescriptions.addView(markView);
            }
        } else {
            holder.markContainer.setVisibility(View.GONE);
        }

        // Attendance text is shown only when the legend is non-empty, the same legend test that
        // drives the group hint icon.
        String legend = lesson.getAttendance().getLegend();
        if (legend != null && legend.length() > 0) {
            holder.attendance.setText(lesson.getAttendance().getText());
            holder.attendanceContainer.setVisibility(View.VISIBLE);
        } else {
            holder.attendance.setText("");
            holder.attendanceContainer.setVisibility(View.GONE);
        }

        String comment = lesson.getComment();
        if (comment != null && comment.length() > 0) {
            holder.comment.setText(comment);
            holder.commentContainer.setVisibility(View.VISIBLE);
        } else {
            holder.comment.setText("");
            holder.commentContainer.setVisibility(View.GONE);
        }

        String remark = lesson.getRemark();
        if (!TextUtils.isEmpty(remark)) {
            holder.remark.setText(remark);
            holder.remarkContainer.setVisibility(View.VISIBLE);
            // The test runs on each bind, so the listener is called again whenever this row is
            // rebound before getRemarkSeenTime becomes non-empty.
            if (TextUtils.isEmpty(lesson.getRemarkSeenTime()) && lesson.getRemarkId() > 0) {
                onAdapterDiaryListener.onRemarkSeen(lesson);
            }
        } else {
            holder.remark.setText("");
            holder.remarkContainer.setVisibility(View.GONE);
        }

        String theme = lesson.getSubject();
        // The topic is cleared rather than hidden when empty, so a recycled row does not keep the
        // previous lesson's topic.
        if (theme != null && theme.length() > 0) {
            holder.theme.setText(theme);
        } else {
            holder.theme.setText("");
        }

        return view;
    }

    /**
     * Homework sub-rows copy their description on long press and show the homework toast.
     */
    private View getHomeWorkSubView(String title, String desc, boolean paddingBottom) {
        return getSubView(title, desc, paddingBottom, getCopyTextClickListener(false));
    }

    /**
     * Same as homework sub-rows, but the copy toast uses the additional-materials message.
     */
    private View getAdditionalMaterialsSubView(String title, String desc, boolean paddingBottom) {
        return getSubView(title, desc, paddingBottom, getCopyTextClickListener(true));
    }

    /**
     * Mark rows get no long-press action and always keep their layout padding.
     */
    private View getMarkSubView(String title, String desc) {
        return getSubView(title, desc, false, null);
    }

    /**
     * Inflates a title and description pair. The long-press listener is attached to the
     * description only. paddingBottom=true zeroes the bottom padding and keeps the other three
     * sides as the layout set them.
     */
    private View getSubView(String title, String desc, boolean paddingBottom, View.OnLongClickListener onLongClickListener) {
        View view = View.inflate(mContext, R.layout.listitem_diary_subitem, null);

        TextView titleTextView = view.findViewById(R.id.listitem_diary_child_subitem_title);
        TextView descTextView = view.findViewById(R.id.listitem_diary_child_subitem_desc);

        titleTextView.setText(title);
        descTextView.setText(desc);
        if (onLongClickListener != null) {
            descTextView.setOnLongClickListener(onLongClickListener);
        }

        if (paddingBottom) {
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), 0);
        }

        return view;
    }

    /**
     * Section header row holding only the given title.
     */
    private View getHomeWorkTitleView(String title) {
        View view = View.inflate(mContext, R.layout.listitem_diary_home_work_title, null);
        TextView titleTextView = view.findViewById(R.id.listitem_diary_child_subitem_title);

        titleTextView.setText(title);

        return view;
    }

    private View getHomeWorkContentView(String desc) {
        View view = View.inflate(mContext, R.layout.listitem_diary_home_work_content, null);
        TextView descTextView = view.findViewById(R.id.listitem_diary_child_subitem_desc);

        // The HTML is parsed twice. The first pass turns entity-escaped markup such as "&lt;b&gt;"
        // into literal "<b>", and the second pass renders it as tags. Spans from the first pass
        // are dropped by toString(). The flags overload exists only from API 24, so older devices
        // use the legacy call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            descTextView.setText(Html.fromHtml(desc, Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV | Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM));
            descTextView.setText(Html.fromHtml(descTextView.getText().toString(), Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV | Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM));
        } else {
            descTextView.setText(Html.fromHtml(desc));
            descTextView.setText(Html.fromHtml(descTextView.getText().toString()));
        }

        // LinkMovementMethod makes links in the text respond to taps. Linkify then marks phone
        // numbers, e-mail, map and web addresses in the text.
        descTextView.setMovementMethod(LinkMovementMethod.getInstance());
        descTextView.setOnLongClickListener(getCopyTextClickListener(false));
        Linkify.addLinks(descTextView, Linkify.PHONE_NUMBERS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES | Linkify.WEB_URLS);

        return view;
    }

    /**
     * Copies the pressed TextView's text to the clipboard as plain text and shows a toast chosen
     * by the flag. Empty text or a view that is not a TextView copies nothing. The listener
     * returns true in every case, so the long press is always consumed.
     */
    private View.OnLongClickListener getCopyTextClickListener(boolean isAdditionalMaterial) {
        return new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                if (view instanceof TextView) {
                    String text = ((TextView) view).getText().toString();

                    if (!TextUtils.isEmpty(text)) {
                        ClipboardManager clipboard = (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Домашнее задание", text);
                        clipboard.setPrimaryClip(clip);

                        Toast.makeText(view.getContext(), isAdditionalMaterial ? R.string.homework_additional_materials_copied : R.string.homework_copied, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            }
        };
    }

    /**
     * Cached subviews of a group row, stored in its tag.
     */
    static class ViewGroupHolder {
        ImageView indicator;
        TextView title;
        TextView time;
        TextView mark;
        ImageView icHintComment;
    }

    /**
     * Cached subviews of the child row. The container fields near the end are the sections toggled
     * between visible and gone. containerHomework, containerNextHomework and
     * containerMarkDescriptions receive the inflated item views.
     */
    static class ViewChildHolder {
        TextView teacher;
        ViewGroup containerHomework;
        ViewGroup containerNextHomework;
        ViewGroup containerMarkDescriptions;
        TextView room;
        TextView attendance;
        TextView comment;
        TextView remark;
        TextView theme;

        View attendanceContainer;
        View commentContainer;
        View remarkContainer;
        View homeworkContainer;
        View nextHomeworkContainer;
        View markContainer;
    }

    private View getUrlView(String text) {

        View view = View.inflate(mContext, R.layout.listitem_diary_url, null);
        TextView urlTextView = view.findViewById(R.id.listitem_diary_child_url_title);

        // Underline and anti-aliasing are added to the existing paint flags rather than replacing
        // them.
        urlTextView.setPaintFlags(urlTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

        urlTextView.setText(text);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The URL is read back from the row's TextView at click time and wrapped in a
                // ShowFile whose first argument is empty.
                TextView textView = view.findViewById(R.id.listitem_diary_child_url_title);
                ShowFile showFile = new ShowFile("", textView.getText().toString());
                onAdapterDiaryListener.onAdapterDiaryUrlClick(showFile);
            }
        });

        return view;

    }

    private boolean isUrl(String url) {
        return !(url.contains("\n") || url.contains("\t")) && URLUtil.isValidUrl(url);
    }

}
