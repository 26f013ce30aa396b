package com.galsaren.DragNDrop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

/**
 * Shows one row per map of content, with the map's TITLE and ORDER in the text views of itemIDs (in that
 * order). Drops and removals change content itself, so its owner sees the new order.
 */
public class DragNDropAdapter extends BaseAdapter {
    private static final String[] KEYS = { "TITLE", "ORDER" };
    private final LayoutInflater m_inflater;
    private final int m_layout;
    private final int[] m_ids;
    private final ArrayList<Map<String, String>> m_content;

    public DragNDropAdapter(Context context, int[] itemLayouts, int[] itemIDs, ArrayList<Map<String, String>> content) {
        m_inflater = LayoutInflater.from(context);
        m_layout = itemLayouts[0];
        m_ids = itemIDs;
        m_content = content;
    }

    public int getCount() { return m_content.size(); }

    public Map<String, String> getItem(int position) { return m_content.get(position); }

    public long getItemId(int position) { return position; }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView != null ? convertView : m_inflater.inflate(m_layout, parent, false);

        for (int i = 0; i < m_ids.length && i < KEYS.length; i++)
            ((TextView) v.findViewById(m_ids[i])).setText(m_content.get(position).get(KEYS[i]));
        return v;
    }

    public void onDrop(int from, int to) {
        m_content.add(to, m_content.remove(from));
    }

    public void onRemove(int which) {
        m_content.remove(which);
    }
}
