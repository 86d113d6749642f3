/*
 * Binds a list of Subject objects to rows that show a title and a horizontally scrollable strip of
 * marks, and keeps every row's strip at the same scroll offset. The shared listener stores the
 * last offset in offsetX and offsetY and pushes it to the rows currently attached to the ListView.
 * getView applies the same offset to each row as it is bound, so rows scrolled into view line up
 * too. Word marks are shortened to their first letter in the strip, and a legend pairing each
 * letter with its word stays hidden until the row is tapped.
 */
package ru.obvevex.mydiary.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.obvevex.mydiary.R;
import ru.obvevex.mydiary.api.data.Subject;
import ru.obvevex.mydiary.view.HorizScrollView;

public class AdapterFinal extends ArrayAdapter<Subject> {

    private final List<Subject> list;
    private final LayoutInflater inflater;

    /**
     * Needed only to reach the rows currently attached, so the scroll listener can move all of
     * them at once.
     */
    private final ListView listView;

    /**
     * Last scroll offset reported by any row; shared by all rows and reapplied in getView.
     */
    private int offsetX;
    private int offsetY;

    // Keeps the horizontal scroll position of all visible rows in sync
    private final HorizScrollView.OnScrollChangedListener scrollChangedListener = new HorizScrollView.OnScrollChangedListener() {
        @Override
        public void onScrollChanged(int l, int t) {
            offsetX = l;
            offsetY = t;
            // Only attached children are visited; rows bound later take the offset from the
            // scrollTo at the end of getView.
            for (int i = 0; i < listView.getChildCount(); i++) {
                HorizScrollView view = listView.getChildAt(i).findViewById(R.id.listitem_final_horizontalScrollView);
                if (view != null) {
                    view.scrollTo(offsetX, offsetY);
                }
            }
        }
    };

    public AdapterFinal(Context context, List<Subject> list, ListView listView) {
        super(context, R.layout.listitem_final, list);
        this.list = list;
        this.inflater = LayoutInflater.from(context);

        this.listView = listView;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Subject getItem(int position) {
        return list.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent, so the root layout parameters from the XML are not
            // applied here.
            convertView = inflater.inflate(R.layout.listitem_final, null);
            holder = new ViewHolder();
            holder.title = convertView.findViewById(R.id.listitem_final_title);
            holder.marksDescription = convertView.findViewById(R.id.marks_description_text);
            holder.horizontalScrollView = convertView.findViewById(R.id.listitem_final_horizontalScrollView);
            holder.marksContainer = convertView.findViewById(R.id.listitem_final_marksContainer);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Subject subject = getItem(position);
        holder.title.setText(subject.getTitle());



        // getMarksDescription rewrites a copy of the subject's list, turning word marks into their
        // first letter, so it has to run before the marks are rendered below.
        ArrayList<String> originList = new ArrayList<>(subject.getMarks());
        Map<String, String> markDescriptionMap = getMarksDescription(originList);
        if (markDescriptionMap.isEmpty()) {
            holder.marksDescription.setVisibility(View.GONE);
            // A recycled row may still carry the toggle listener of a subject that had word marks.
            convertView.setOnClickListener(null);
        } else {
            holder.marksDescription.setText(formatMarkDescription(markDescriptionMap));
            // A recycled row may come with the legend of its earlier subject open.
            holder.marksDescription.setVisibility(View.GONE);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The clicked view is the row itself, so the lookup finds that row's own
                    // legend.
                    TextView descriptionTextView = view.findViewById(R.id.marks_description_text);
                    descriptionTextView.setVisibility(descriptionTextView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            });
        }

        // When the row already holds as many mark views as this subject has marks, they are
        // relabelled in place; otherwise they are all dropped and inflated afresh.
        if (holder.marksContainer.getChildCount() != originList.size()) {
            holder.marksContainer.removeAllViews();
            for (int i = 0; i < originList.size(); i++) {
                String mark = originList.get(i);
                View markView = inflater.inflate(R.layout.listitem_final_mark, null);
                TextView text = markView.findViewById(R.id.title);
                text.setText(formatMark(mark));
                holder.marksContainer.addView(markView);
            }
        } else {
            for (int i = 0; i < originList.size(); i++) {
                String mark = originList.get(i);
                View markView = holder.marksContainer.getChildAt(i);
                TextView text = markView.findViewById(R.id.title);
                text.setText(formatMark(mark));
            }
        }

        // Every row gets the same listener instance, so scrolling any one row moves all the
        // others.
        holder.horizontalScrollView.setOnScrollChangedListener(scrollChangedListener);
        holder.horizontalScrollView.scrollTo(offsetX, offsetY);

        return convertView;
    }

    /**
     * Treats null, and the strings "null" and "0" in any letter case, as no mark and returns an
     * empty string; any other value comes back unchanged.
     */
    public String formatMark(String mark) {
        if (mark != null && !mark.equalsIgnoreCase("null") && !mark.equalsIgnoreCase("0")) {
            return mark;
        }
        return "";
    }

    // Replaces word marks with their first letter and returns letter descriptions keyed by the full word
    private Map<String, String> getMarksDescription(ArrayList<String> marks) {
        Map<String, String> markDescriptionMap = new HashMap<>();
        String mark;
        for (int i = 0; i < marks.size(); i++) {
            mark = formatMark(marks.get(i));
            // Only marks longer than two characters with no digit count as words; for instance a
            // mark "pass" becomes "p" in the list and maps "pass" to "p", while "5" or "4+" stay
            // as they are.
            if (mark.length() > 2 && !containsNumber(mark)) {
                String markLetter = mark.substring(0, 1);

                // Keyed by the full word, so a repeated word gives one legend entry, while two
                // different words with the same first letter give two entries showing the same
                // letter.
                markDescriptionMap.put(mark, markLetter);
                marks.set(i, markLetter);
            }
        }
        return markDescriptionMap;
    }

    private boolean containsNumber (String data) {
        // Character.isDigit also accepts digits from non-Latin scripts.
        if (data == null || data.isEmpty()) return false;
        for (char c : data.toCharArray()) {
            if (Character.isDigit(c)) return true;
        }
        return false;
    }

    /**
     * Builds one legend line per entry as letter, dash, word, e.g. "p — pass"; the order follows
     * HashMap iteration, not the order of the marks.
     */
    private String formatMarkDescription(Map<String, String> markDescriptionMap) {
        StringBuilder description = new StringBuilder();
        for (String key : markDescriptionMap.keySet()) {
            description.append(markDescriptionMap.get(key));
            description.append(" — ");
            description.append(key);
            description.append("\n");
        }
        return description.toString();
    }

    /**
     * Cached in the row's tag so a recycled row skips the findViewById lookups.
     */
    static class ViewHolder {
        protected TextView title;
        protected TextView marksDescription;
        protected HorizScrollView horizontalScrollView;
        protected ViewGroup marksContainer;
    }

    /**
     * Returns the same instance the rows use, so any HorizScrollView it is set on also drives the
     * shared offset.
     */
    public HorizScrollView.OnScrollChangedListener getScrollChangedListener() {
        return scrollChangedListener;
    }
}
