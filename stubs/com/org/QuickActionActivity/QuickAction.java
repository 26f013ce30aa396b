/* Stand-in for the QuickAction popup library (not served here): a dialog that lists its items (icon and title)
   and calls the listener with the id of the one chosen. */
package com.org.QuickActionActivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class QuickAction {
	public interface OnActionItemClickListener {
		void onItemClick(int id);
	}

	private final Context m_context;
	private final List<ActionItem> m_items = new ArrayList<ActionItem>();
	private OnActionItemClickListener m_listener;
	private AlertDialog m_dialog;

	public QuickAction(Context context) { m_context = context; }

	public void addActionItem(ActionItem item) { m_items.add(item); }

	/** The listener may also be set after show(); it is looked up when an item is chosen. */
	public void setOnActionItemClickListener(OnActionItemClickListener listener) { m_listener = listener; }

	/** Shows the items as a list dialog; the anchor is not used. */
	public void show(View anchor) {
		ArrayAdapter<ActionItem> adapter = new ArrayAdapter<ActionItem>(m_context, android.R.layout.select_dialog_item, m_items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv = (TextView) super.getView(position, convertView, parent);
				ActionItem item = getItem(position);
				tv.setText(item.title);
				tv.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
				tv.setCompoundDrawablePadding(16);
				return tv;
			}
		};
		m_dialog = new AlertDialog.Builder(m_context).setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dismiss();
				if (m_listener != null) m_listener.onItemClick(m_items.get(which).id);
			}
		}).show();
	}

	public void dismiss() {
		if (m_dialog != null) m_dialog.dismiss();
	}
}
