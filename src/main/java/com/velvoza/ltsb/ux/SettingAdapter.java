/*
 * Turns each SettingItem into a list row. The item's type picks the row layout, and a recycled row
 * is reused only when it already has that layout. The recycled row's kind is inferred from the
 * view ids it contains. The title and the HTML description are then bound, and an item with a link
 * opens it in a browser when its description is tapped. Rows of the disabled checkbox type report
 * themselves as not enabled.
 */
package com.velvoza.ltsb.ux;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.text.HtmlCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velvoza.ltsb.R;

import java.util.List;

public class SettingAdapter extends ArrayAdapter<SettingItem> {

	private Context context;

	public SettingAdapter(Context context, int textViewResourceId, List<SettingItem> settingItems) {
		super(context, textViewResourceId, settingItems);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final SettingItem item = getItem(position);

		boolean rowDisabledList = false;
		boolean rowStatic = false;
		boolean rowCheckBox = false;
		boolean rowEditBox = false;
		// The recycled row's layout is inferred by probing child ids in this order: checkbox,
		// imageView1, description, rootDisabledListItem. The first match wins, so a row that has
		// both a checkbox and a description counts as a checkbox row.
		if (convertView != null) {
			View checkBoxView = convertView.findViewById(R.id.checkbox);
			if (checkBoxView != null) {
				rowStatic = false;
				rowCheckBox = true;
				rowEditBox = false;
			} else {
				View editViewView = convertView.findViewById(R.id.imageView1);
				if (editViewView != null) {
					rowStatic = false;
					rowCheckBox = false;
					rowEditBox = true;
				} else {
					View descriptionViewView = convertView.findViewById(R.id.description);
					if (descriptionViewView != null) {
						rowStatic = true;
						rowCheckBox = false;
						rowEditBox = false;
					} else {
						View disabledListView = convertView.findViewById(R.id.rootDisabledListItem);
						if (disabledListView != null) {
							rowDisabledList = true;
						}
					}
				}
			}
		}

		LayoutInflater vi = LayoutInflater.from(context);

		SettingItem.SettingType settingType = item.getType();

		// Layouts are inflated with a null parent, so the XML root's own layout parameters are not
		// applied.
		switch (settingType) {
		case STATIC:
			if (rowStatic == false) {
				convertView = vi.inflate(R.layout.setting_static_row, null);
			}
			break;
		
		case CHK_BOX:
			if (rowCheckBox == false) {
				convertView = vi.inflate(R.layout.setting_chkbox_row, null);
			}
			break;

		case CHK_BOX_DIS:
			if (!rowDisabledList) {
				convertView = vi.inflate(R.layout.setting_chkbox_row_disabled, null);
			}
			break;

		// The three-value type shares the plain checkbox layout, so a recycled row of either
		// checkbox kind is reused for it.
		case CHK_BOX_THREEVAL:
			if (rowCheckBox == false) {
				convertView = vi.inflate(R.layout.setting_chkbox_row, null);
			}
			break;

		case EDIT_BOX:
			if (rowEditBox == false) {
				convertView = vi.inflate(R.layout.setting_editbox_row, null);
			}
			break;

		case TITLE:
			// Title rows are recognised by exclusion: a recycled row that matched none of the
			// checkbox, edit or static probes is kept as it is.
			if (convertView == null || (rowCheckBox == true || rowEditBox == true || rowStatic == true)) {
				convertView = vi.inflate(R.layout.setting_title_row, null);
			}
			break;
		}

		// Each lookup tolerates a layout that lacks the view, so the same binding code serves
		// every row type.
		TextView textTitle = (TextView) convertView.findViewById(R.id.title);

		if (textTitle != null) {
			textTitle.setText(item.getTitle());
		}

		TextView textDescription = (TextView) convertView.findViewById(R.id.description);

		// When the description is null or empty, the view's visibility stays as the layout or the
		// recycled row left it.
		if (textDescription != null && item.getDescription() != null && !item.getDescription().equals("")) {
			textDescription.setVisibility(View.VISIBLE);

			// Parsing in legacy HTML mode renders inline markup instead of showing the tags as
			// text.
			textDescription.setText(HtmlCompat.fromHtml(item.getDescription(), HtmlCompat.FROM_HTML_MODE_LEGACY));

			// The URL is parsed only on tap. The new-task flag is needed because the start goes
			// through the adapter's context, which may not be an activity.
			if (item.getLinkUrl() != null && !item.getLinkUrl().isEmpty()) {
				textDescription.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLinkUrl()));
						browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(browserIntent);
					}
				});
			}
		}

		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		// Only CHK_BOX_DIS rows are disabled, so the list ignores taps on them and onListItemClick
		// never receives them.
		if (getItem(position).getType() != SettingItem.SettingType.CHK_BOX_DIS) {
			return true;
		}

		return false;
	}
}
