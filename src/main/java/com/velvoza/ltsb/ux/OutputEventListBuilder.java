/*
 * Flattens the outputs and events map into rows for the outputs-and-events list. Each map value is
 * a list of groups. A group's first descriptor only supplies the group name, and the descriptors
 * after it become item rows. Groups with fewer than two entries are skipped. addOutputs must run
 * first on an empty list, since it adds the outputs header only then; addEvents then appends its
 * own header and rows.
 */
package com.velvoza.ltsb.ux;

import android.content.Context;

import com.velvoza.ltsb.R;
import com.velvoza.xpmobilesdk.communication.CameraCommands.OutputDescriptor;

import java.util.HashMap;
import java.util.List;

public class OutputEventListBuilder
{
    private Context context;

    public OutputEventListBuilder(Context ctx)
    {
        this.context = ctx;
    }

    public void addOutputs(List<OutputEventRow> list, HashMap<String, List<List<OutputDescriptor>>> outputsAndEvents)
    {
        if (outputsAndEvents == null)
        {
            return;
        }

        List<List<OutputDescriptor>> lists = outputsAndEvents.get("Outputs");

        if (lists == null || lists.size() <= 0)
        {
            return;
        }

        // The header is added only when nothing precedes it, so a list that already holds rows
        // gets no outputs header.
        if (list.size() == 0)
        {
            // Outputs is the first!
            list.add(new OutputEventRow(OutputEventRow.TYPE_HEADER, null, context.getString(R.string.oe_header_outputs), false));
        }

        List<OutputDescriptor> noGroup = null;

        for (List<OutputDescriptor> outputGroup : lists)
        {
            if (outputGroup.size() <= 1)
            {
                continue;
            }

            // Example: [G1, o1, o2] adds title G1, then o1 and o2; a lone [G2] was already skipped
            // above.
            String group = (outputGroup.get(0)).getName();
            if (!"".equals(group))
            {
                list.add(new OutputEventRow(group));

                for (int i = 1; i < outputGroup.size(); i++)
                {
                    OutputDescriptor output = (OutputDescriptor) outputGroup.get(i);

                    OutputEventRow oe = new OutputEventRow(OutputEventRow.TYPE_OUTPUT, output.getId(), output.getName(), output.isEnabled());
                    list.add(oe);
                }
            }
            else
            {
                // A group with an empty name is held back and listed last under the no-group
                // title; if several groups have an empty name, only the last one seen is listed.
                noGroup = outputGroup;
            }
        }

        if (noGroup != null && noGroup.size() > 1)
        {
            list.add(new OutputEventRow(this.context.getString(R.string.oe_outputs_no_group)));

            for (int i = 1; i < noGroup.size(); i++)
            {
                OutputDescriptor output = (OutputDescriptor) noGroup.get(i);

                OutputEventRow oe = new OutputEventRow(OutputEventRow.TYPE_OUTPUT, output.getId(), output.getName(), output.isEnabled());
                list.add(oe);
            }
        }
    }

    public void addEvents(List<OutputEventRow> list, HashMap<String, List<List<OutputDescriptor>>> outputsAndEvents)
    {
        if (outputsAndEvents == null)
        {
            return;
        }

        // A missing or empty value under Events adds nothing, not even the header.
        List<List<OutputDescriptor>> lists = outputsAndEvents.get("Events");

        if (lists == null || lists.size() <= 0)
        {
            return;
        }

        // Events is the second!
        list.add(new OutputEventRow(OutputEventRow.TYPE_HEADER, null, context.getString(R.string.oe_header_events), false));

        // The header is already in place even if every group here is skipped for having fewer than
        // two entries.
        for (List<OutputDescriptor> outputGroup : lists)
        {
            if (outputGroup.size() > 1)
            {
                String group = (outputGroup.get(0)).getName();
                // Unlike outputs, events in a group with an empty name get no title row and stay
                // in place, under whatever title came before.
                if (!"".equals(group))
                {
                    list.add(new OutputEventRow(group));
                }

                for (int i = 1; i < outputGroup.size(); i++)
                {
                    OutputDescriptor output = (OutputDescriptor) outputGroup.get(i);

                    OutputEventRow oe = new OutputEventRow(OutputEventRow.TYPE_EVENT, output.getId(), output.getName(), output.isEnabled());
                    list.add(oe);
                }
            }
        }
    }
}
