/*
 * Shows the ROMs stored in the shared database in a ListView, and shows an empty-state label when
 * there are none. The scan button hands off to the hosting MainFragmentActivity's searchFiles.
 * refresh re-reads the database and swaps the new list into the adapter. A row tap maps the row's
 * tag back to a Rom, and exec opens LoadRomActivity with that ROM's file path as the intent data.
 * refresh uses txtEmpty and adapter, so onCreateView must have run first.
 */
package com.garteza.snes;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garteza.OBRARIX;
import com.garteza.entity.Rom;

import java.util.ArrayList;

public class FragmentRoms extends Fragment implements View.OnClickListener
{
    Context context;
    public ArrayList<Rom> list;
    public ListView listView;
    public RomListAdapter adapter;
    public Button btnScan;
    private TextView txtEmpty;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(com.obrarix.lite.R.layout.fragment_roms, container, false);

        // Each loaded Rom's id, title, path and checksum are written to logcat; the loop changes
        // nothing.
        this.list = OBRARIX.database.getRomCollection();
        for(Rom r : this.list) {
            Log.d("ID", r.getId() + "");
            Log.d("TITLE", r.getTitle() + "");
            Log.d("PATH", r.getFilePath() + "");
            Log.d("CHECKSUM", r.getChecksum() + "");
            Log.d("-----", "----------");
        }

        this.listView = (ListView) rootView.findViewById(com.obrarix.lite.R.id.romList);

        // The adapter starts out holding the same list object as the fragment's list field.
        this.adapter = new RomListAdapter(this.list);
        listView.setAdapter(adapter);

        this.btnScan = (Button) rootView.findViewById(com.obrarix.lite.R.id.btnScan);
        this.btnScan.setOnClickListener(this);

        this.txtEmpty = (TextView) rootView.findViewById(com.obrarix.lite.R.id.txtEmpty);

        // A null list and an empty list both count as empty.
        if (this.list == null || this.list.size() == 0) {
            this.txtEmpty.setVisibility(View.VISIBLE);
        }
        else {
            this.txtEmpty.setVisibility(View.GONE);
        }

        return rootView;
	}

    @Override
    public void onClick(View v) {

        switch (v.getId())
        {
            case com.obrarix.lite.R.id.btnScan:

                // Assumes the host activity is MainFragmentActivity; any other host makes this
                // cast throw ClassCastException.
                MainFragmentActivity a = (MainFragmentActivity) this.getActivity();
                a.searchFiles();

                break;
        }
    }

    public void exec(Rom g) {
        // The intent names LoadRomActivity explicitly and carries the ROM file path as its data
        // Uri with ACTION_VIEW.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(g.getFile().getPath()), this.getActivity(), LoadRomActivity.class);
        startActivity(intent);
    }

    /**
     * Reloads from the database and updates the label and adapter; it depends on views set up in
     * onCreateView.
     */
    public void refresh() {

        this.list = OBRARIX.database.getRomCollection();

        if (this.list == null || this.list.size() == 0) {
            this.txtEmpty.setVisibility(View.VISIBLE);
        }
        else {
            this.txtEmpty.setVisibility(View.GONE);
        }

        this.adapter.setList(this.list);
        // Makes the ListView call getCount and getView again so the new rows appear.
        adapter.notifyDataSetChanged();
    }

    /**
     * Serves Rom rows to the ListView and turns row taps into calls to exec.
     */
    public class RomListAdapter extends BaseAdapter implements View.OnClickListener {

        private ArrayList<Rom> list;

        public RomListAdapter(ArrayList<Rom> list){
            setList(list);
        }

        @Override
        public int getCount() {
            return this.list.size();
        }

        @Override
        public Rom getItem(int i) {
            return this.list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Empties the list it held before, then adopts the new one; the new list must not be null,
         * since its size is logged.
         */
        public void setList(ArrayList<Rom> list) {
            if (this.list != null)
                this.list.clear();

            this.list = list;
            Log.d("REFRESH", list.size() + "");
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            final Rom g = getItem(i);

            // A new row is inflated on every call and the recycled view argument is not used.
            View v = getActivity().getLayoutInflater().inflate(com.obrarix.lite.R.layout.row_rom, viewGroup, false);

            RomListAdapter.ViewHolder holder = new RomListAdapter.ViewHolder();
            holder.title = (TextView) v.findViewById(com.obrarix.lite.R.id.romTitle);
            holder.size = (TextView) v.findViewById(com.obrarix.lite.R.id.romSize);

            // The row's position is stored as an Integer tag and read back in onClick through
            // toString and parseInt, so row 3 is tagged 3 and resolves to getItem(3).
            v.setTag(Integer.valueOf(i));

            holder.title.setText(g.getTitle());
            holder.size.setText(g.getSize());

            v.setOnClickListener(this);

            return v;
        }

        @Override
        public void onClick(View v) {
            final int position;

            // Only a view whose id is romItem triggers a launch.
            if (v.getId() == com.obrarix.lite.R.id.romItem) {
                position = Integer.parseInt(v.getTag().toString());
                Rom g = getItem(position);

                exec(g);
            }
        }

        class ViewHolder {
            TextView title;
            TextView size;
        }
    }
}
