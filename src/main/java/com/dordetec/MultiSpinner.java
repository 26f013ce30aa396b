/*
 * Shows a spinner whose click opens a dialog for choosing among entries from set_map, each a map
 * with TITLE, SELECTED ("T" or "F") and SN keys. Entry 0 acts as an "all" entry: checking or
 * unchecking it sets every entry, and unchecking any other entry clears it. The TYPE value from
 * set_config picks multi-choice ("M" or absent) or single-choice. The dialog edits SELECTED in the
 * caller's maps directly; set_result turns them into the spinner's one text line and notifies the
 * listener, while cancelling restores SELECTED from the SN list given to set_map.
 */
package com.dordetec;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiSpinner extends Spinner implements DialogInterface.OnClickListener, DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnCancelListener
{
	/**
	 * Called by set_result after the shown text is updated.
	 */
	public interface MultiSpinnerListener
	{
		public void onItemsSelected(MultiSpinner ms);
	}
	/**
	 * Holds the caller's own list, so selection edits are visible through get_map.
	 */
	private List<Map<String, String>> m_map = null;
	private List<String> m_map_selected = null;
	private Map<String, String> m_config = new HashMap<String, String>();
	private List<String> items = new ArrayList<String>();
	private MultiSpinnerListener listener;
	private AlertDialog m_alert = null;
	/**
	 * Text built by set_map, shown again when every entry is selected.
	 */
	private String defaultText;
	private ListView m_list = null;

	public MultiSpinner(Context context)
	{
		super(context);
	}

	public MultiSpinner(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MultiSpinner(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Single-choice tap: clears every entry, marks only the tapped one, then applies the
		// result and closes the dialog.
		for(int i=0; i<m_map.size(); i++)
			m_map.get(i).put("SELECTED", "F");

		m_map.get(which).put("SELECTED", "T");

		set_result();
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked)
	{
		boolean bAll = false;
		// Refetches the list view so the setItemChecked calls below act on the open dialog's rows.
		if(null != m_alert)
			m_list = m_alert.getListView();

		if(isChecked)
		{
			m_map.get(which).put("SELECTED", "T");
			bAll = (which == 0)? true : false;
			if(bAll)
				setSelectedAll(true);
		}
		else
		{
			m_map.get(which).put("SELECTED", "F");
			bAll = (which == 0)? true : false;
			if(bAll)
				setSelectedAll(false);
			else
			{
				// Unchecking any other entry also unchecks entry 0, since "all" no longer holds;
				// checking every other entry does not check entry 0.
				m_list.setItemChecked(0, false);
				m_map.get(0).put("SELECTED", "F");
			}
		}
	}

	public List<Map<String, String>> get_map()
	{
		return m_map;
	}

	public List<String> get_selected_map()
	{
		return m_map_selected;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		// Undoes unsaved dialog edits: an entry is selected again only if its SN is in the list
		// given to set_map.
		for(int i=0; i<m_map.size(); i++)
		{
			if(m_map_selected.contains(m_map.get(i).get("SN")))
				m_map.get(i).put("SELECTED", "T");
			else
				m_map.get(i).put("SELECTED", "F");
		}
	}

	public void set_result()
	{
		String tmp = "";
		StringBuffer sbTmp = new StringBuffer();
		boolean bNeedToAddAll = false;
		boolean bSelectedAll = false;
		for(int i = 0; i < m_map.size(); i++)
		{
			// Example: with titles All, A, B and only A and B selected the text is "A; B"; with
			// entry 0 selected it becomes "All"; with nothing selected it is empty.
			if(m_map.get(i).get("SELECTED").equals("T"))
			{
				if(i == 0)
					bSelectedAll = true;
				sbTmp.append(m_map.get(i).get("TITLE"));
				sbTmp.append("; ");
			}
			else
				bNeedToAddAll = true;
		}

		// When no entry is unselected, the text from set_map is shown instead of the joined
		// titles.
		if(bNeedToAddAll)
		{
			tmp = sbTmp.toString();
			// Drops the trailing "; " left by the loop.
			if(tmp.length() > 2)
				tmp = tmp.substring(0, tmp.length()-2);
		}
		else
			tmp = defaultText;

		if(bSelectedAll)
			tmp = m_map.get(0).get("TITLE");

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getContext(), R.layout.spinner_btn, new String[] { tmp });
		this.setAdapter(adapter);
		listener.onItemsSelected(MultiSpinner.this);
		// Closes the dialog opened by performClick, so m_alert must already exist.
		m_alert.dismiss();
	}

	/**
	 * Opens the selection dialog in place of the normal dropdown and returns true to mark the
	 * click handled.
	 */
	@Override
	public boolean performClick()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());

		String type = m_config.containsKey("TYPE")? m_config.get("TYPE") : "";

		if(type.equalsIgnoreCase("M") || type.equals("")) // Multi selection
		{
			builder.setMultiChoiceItems(items.toArray(new CharSequence[items.size()]), null, this);
			builder.setPositiveButton(R.string.complete, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					set_result();
				}
			});
		}
		else // Single selection
		{
			// -1 preselects no row; rows are checked from SELECTED below.
			builder.setSingleChoiceItems(items.toArray(new CharSequence[items.size()]), -1, this);
		}

		builder.setOnCancelListener(this);

		String prompt = (String)getPrompt();

		if(prompt != null && !prompt.equals(""))
			builder.setTitle(prompt);

		m_alert = builder.show();
		m_list = m_alert.getListView();

		boolean bSelectedAll = false;

		// Check marks are synced from SELECTED after show, since the list view exists only then.
		for(int i = 0; i < m_map.size(); i++)
		{
			if (m_map.get(i).get("SELECTED").equals("T"))
			{
				bSelectedAll = (i == 0)? true : bSelectedAll;
				m_list.setItemChecked(i, true);
			}
			else
				m_list.setItemChecked(i, false);
		}
		if(bSelectedAll)
			m_list.setItemChecked(0, true);

		return true;
	}

	public void set_config(Map<String, String> map)
	{
		m_config = map;
	}

	public void set_map(List<Map<String, String>> map, List<String> map_selected, MultiSpinnerListener listener)
	{
		m_map = map;
		m_map_selected = map_selected;
		this.listener = listener;
		items.clear();
		String tmp = "";
		boolean bSelectedAll = false;
		// Collects titles for the dialog and joins the selected ones, as set_result does, to form
		// defaultText.
		for (int i = 0; i < m_map.size(); i++)
		{
			String title = m_map.get(i).get("TITLE");
			items.add(title);
			if(m_map.get(i).get("SELECTED").equals("T"))
			{
				tmp += title + "; ";
				bSelectedAll = (i == 0)? true : bSelectedAll;
			}
		}
		if (tmp.length() > 0)
			tmp = tmp.substring(0, tmp.length() - 2);
		if(bSelectedAll)
			tmp = m_map.get(0).get("TITLE");
		defaultText = tmp;
		ArrayAdapter<String> adapter = new ArrayAdapter<String> (this.getContext(), R.layout.spinner_btn, new String[] { tmp });
		this.setAdapter(adapter);
	}

    /**
     * Puts every entry and row in the same state; needs m_list from an open dialog.
     */
    public void setSelectedAll(boolean selected)
    {
        for (int i = 0; i < m_map.size(); i++)
        {
        	String s = (selected)?"T":"F";
        	m_map.get(i).put("SELECTED", s);
        	m_list.setItemChecked(i, selected);
        }

    }
}
