/*
 * Turns OutputEventRow items into list views, choosing a title, header or name layout by row kind
 * and writing the row's title into the layout's title view.
 */
package com.velvoza.ltsb.ux;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velvoza.ltsb.R;

import java.util.List;

public class OutputEventAdapter extends ArrayAdapter<OutputEventRow>
{
    /**
     * The same list given to the base adapter, so getView reads exactly the rows the adapter
     * counts.
     */
    private List<OutputEventRow> items = null;
    private Context context            = null;

    public OutputEventAdapter(Context context, int textViewResourceId, List<OutputEventRow> objects)
    {
        super(context, textViewResourceId, objects);
        this.items   = objects;
        this.context = context;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent)
    {
        final OutputEventRow row = (OutputEventRow) items.get(position);

        boolean isTitle  = (row.isTitleRow())  ? true : false;
        boolean isHeader = (row.isHeaderRow()) ? true : false;

        // Grab a reference to the view (if possible) so we may hopefully avoid instantiating the view/layout
        if (view != null)
        {
            boolean clickable = (view.findViewById(R.id.clickable_list_row) == null) ? true : false;

            // The recycled view is kept only if isTitle and isHeader both equal the flag. No row
            // is both, so title and header rows always inflate a new view. A name row reuses a
            // view only when it contains clickable_list_row.
            if (isTitle != clickable || isHeader != clickable)
            {
                view = null;
            }
        }

        if (view == null)
        {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (row.isTitleRow())
            {
                // Style the TitleRow
                view = vi.inflate(R.layout.view_title_row, null);
                view.setEnabled(false);
            }
            else if (row.isHeaderRow())
            {
                // Style the HeaderRow
                view = vi.inflate(R.layout.oe_header_row, null);
                view.setEnabled(false);
            }
            else
            {
                // Style the NameRow
                view = vi.inflate(R.layout.output_name_row, null);
            }
        }

        // For a layout with no title view, no text is set.
        final TextView title = (TextView) view.findViewById(R.id.title);

        if (row != null)
        {
            if (title != null)
            {
                title.setText(row.getTitle());
                title.setSelected(true);

            }

        }

        return view;
    }
}
