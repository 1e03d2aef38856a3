/*
 * Lists saved emulator states from the shared database. Each row shows the state's name, its ROM's
 * title, how long ago it was made and a screenshot. A long press builds a context menu and records
 * the pressed state in contextSaved; onContextItemSelected then deletes or renames that state, so
 * the menu must be built before a selection is handled. Both actions reload the list through
 * refresh. A tap loads the state in EmulatorActivity for pro users; other users go to a sale or
 * upgrade screen depending on their coin count.
 */
package com.garteza.snes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garteza.OBRARIX;
import com.garteza.Purchase;
import com.garteza.entity.Saved;
import com.obrarix.lite.R;

import java.io.File;
import java.util.ArrayList;

public class FragmentSaved extends Fragment implements View.OnClickListener
{
    public ArrayList<Saved> list;
    public ListView listView;
    public StateListAdapter adapter;
    private TextView txtEmpty;
    /**
     * The state whose row was last long-pressed; written in onCreateContextMenu and read when a
     * menu item is chosen.
     */
    private Saved contextSaved;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(com.obrarix.lite.R.layout.fragment_saved, container, false);

        this.listView = (ListView) rootView.findViewById(com.obrarix.lite.R.id.stateList);
        this.list = OBRARIX.database.getStateCollection();
        this.adapter = new StateListAdapter(this.list);
        this.listView.setAdapter(this.adapter);

        // Logs the count and each state's fields to logcat; nothing else depends on this loop.
        Log.d("SIZE", list.size() + "");
        for(Saved r : this.list) {
            Log.d("ID", r.getId() + "");
            Log.d("ROM", r.getRomId() + "");
            Log.d("PATH", r.getPath() + "");
            Log.d("SLOT", r.getSlot() + "");
            Log.d("DATE", r.getCreated() + "");
            Log.d("-----", "----------");
        }

        this.txtEmpty = (TextView) rootView.findViewById(com.obrarix.lite.R.id.txtEmptyStates);

        if (this.list == null || this.list.size() == 0) {
            this.txtEmpty.setVisibility(View.VISIBLE);
        }
        else {
            this.txtEmpty.setVisibility(View.GONE);
        }

        return rootView;
	}

    /**
     * Does nothing; row taps are handled by StateListAdapter.onClick instead.
     */
    @Override
    public void onClick(View v) {
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // v is a row registered in getView, so its Integer tag is the position; a tag of 2 selects
        // adapter.getItem(2).
        int position = Integer.parseInt(v.getTag().toString());
        Saved s = this.adapter.getItem(position);

        this.setContextSaved(s);

        menu.setHeaderTitle(s.getName());

        String delete = this.getResources().getString(com.obrarix.lite.R.string.state_delete);
        String rename = this.getResources().getString(com.obrarix.lite.R.string.state_rename);

        // Item ids 0 and 1 are the cases the switch in onContextItemSelected matches for delete
        // and rename.
        menu.add(0, 0, 0, delete);
        menu.add(1, 1, 1, rename);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Final so the dialog listeners below can capture it after this method returns.
        final Saved state = this.getContextSaved();

        switch (item.getItemId()) {
            case 0:

                String stateTitle = this.getString(com.obrarix.lite.R.string.title_state_delete) + ": " + state.getName();

                new AlertDialog.Builder(this.getActivity())
                        .setIcon(com.obrarix.lite.R.drawable.ic_launcher)
                        .setTitle(stateTitle)
                        .setMessage(com.obrarix.lite.R.string.txt_state_delete)
                        .setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The file is deleted only if it exists, and any failure is
                                // swallowed; the database record below is removed either way.
                                File file = new File(state.getPath());
                                if (file.exists()) {
                                    try {
                                        file.delete();
                                    }
                                    catch (Exception e) { /* NOP: File was not deleted */ }
                                }

                                // Deleting the record before refresh keeps the removed state out
                                // of the reloaded list.
                                OBRARIX.database.deleteStateById(state.getId());
                                FragmentSaved.this.refresh();
                            }
                        })
                        .setNegativeButton(R.string.general_no, null).show();

                break;
            case 1:

                String stateRename = this.getString(com.obrarix.lite.R.string.title_state_rename) + ": " + state.getName();

                AlertDialog.Builder alert = new AlertDialog.Builder(this.getActivity());

                alert.setTitle(stateRename);
                alert.setMessage(this.getString(com.obrarix.lite.R.string.txt_state_rename));

                // Prefilled with the current name so the user edits rather than retypes it.
                final EditText input = new EditText(this.getActivity());
                input.setText(state.getName());
                alert.setView(input);

                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String value = input.getText().toString();

                    // An empty entry leaves the name unchanged and skips refresh; text made only
                    // of spaces is not empty and is saved.
                    if (value != null && !value.isEmpty()) {
                        OBRARIX.database.renameState(value, state.getId());
                        refresh();
                    }

                    return;
                }});

                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        return;
                    }});

                alert.show();

                break;
        }

        // Returning false tells Android the selection was not consumed here, so normal menu
        // processing continues.
        return false;
    }

    public Saved getContextSaved() {
        return contextSaved;
    }

    public void setContextSaved(Saved contextSaved) {
        this.contextSaved = contextSaved;
    }


    /**
     * Re-reads states and updates the label and adapter; it needs txtEmpty and adapter from
     * onCreateView.
     */
    public void refresh() {

        this.list = OBRARIX.database.getStateCollection();

        if (this.list == null || this.list.size() == 0) {
            this.txtEmpty.setVisibility(View.VISIBLE);
        }
        else {
            this.txtEmpty.setVisibility(View.GONE);
        }

        this.adapter.setList(this.list);
        this.adapter.notifyDataSetChanged();

    }

    /**
     * Serves Saved rows, registers each row for the fragment's context menu, and handles row taps.
     */
    public class StateListAdapter extends BaseAdapter implements View.OnClickListener {

        private ArrayList<Saved> list;

        public StateListAdapter(ArrayList<Saved> list){
            setList(list);
        }

        @Override
        public int getCount() {
            return this.list.size();
        }

        @Override
        public Saved getItem(int i) {
            return this.list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Clears the list held before and adopts the new one; a null argument would fail at the
         * size log.
         */
        public void setList(ArrayList<Saved> list) {
            if (this.list != null)
                this.list.clear();

            this.list = list;

            Log.d("REFRESH", list.size() + "");
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            final Saved state = getItem(i);

            // A fresh row is inflated on every call; the recycled view argument is ignored.
            View v = getActivity().getLayoutInflater().inflate(com.obrarix.lite.R.layout.row_state, viewGroup, false);

            StateListAdapter.ViewHolder holder = new StateListAdapter.ViewHolder();
            holder.title = (TextView) v.findViewById(com.obrarix.lite.R.id.stateTitle);
            holder.rom = (TextView) v.findViewById(com.obrarix.lite.R.id.stateRomTitle);
            holder.date = (TextView) v.findViewById(com.obrarix.lite.R.id.stateDate);
            holder.screen = (ImageView) v.findViewById(com.obrarix.lite.R.id.stateScreen);

            v.setTag(Integer.valueOf(i));

            holder.title.setText(state.getName());
            // getRom runs a database query for each row drawn.
            holder.rom.setText(state.getRom().getTitle());
            // Relies on created parsing with Timestamp.valueOf inside getRelativeDateString.
            holder.date.setText(state.getRelativeDateString());

            Bitmap scr = state.getScreenshot();
            // When no screenshot is returned, the image view keeps whatever the layout gives it.
            if (scr != null) {
                holder.screen.setImageBitmap(scr);
            }

            v.setOnClickListener(this);
            // Long-pressing this row calls the fragment's onCreateContextMenu with the row as v;
            // that method reads the row's tag.
            registerForContextMenu(v);

            return v;
        }

        @Override
        public void onClick(View v) {
            final int position;

            // Only a view with the stateItem id acts; its tag gives the position, as in
            // onCreateContextMenu.
            if (v.getId() == com.obrarix.lite.R.id.stateItem) {
                position = Integer.parseInt(v.getTag().toString());
                Saved saved = getItem(position);

                // Pro users go straight to EmulatorActivity. The ROM file path is the data Uri,
                // and extras carry the load-state request plus the state's path, name and id.
                if (Purchase.isPro()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(saved.getRom().getFile().getPath()), FragmentSaved.this.getActivity(), EmulatorActivity.class);
                    intent.putExtra("request", Purchase.REQUEST_LOAD_STATE);
                    intent.putExtra("state_path", saved.getPath());
                    intent.putExtra("state_name", saved.getName());
                    intent.putExtra("state_id", saved.getId());
                    startActivity(intent);
                }else{
                    Purchase p = new Purchase(FragmentSaved.this.getActivity());

                    // A positive coin count opens the sale screen with the combined state-and-ROM
                    // request and this Saved; zero coins leads to the upgrade screen instead.
                    if (p.getCoinCount() > 0) {
                        Purchase.showSaleActivity(FragmentSaved.this.getActivity(), Purchase.REQUEST_LOAD_STATE_AND_ROM, saved);
                    }
                    else {
                        Purchase.showUpgradeActivity(FragmentSaved.this.getActivity());
                    }
                }
            }
        }

        class ViewHolder {
            TextView title;
            ImageView screen;
            TextView rom;
            TextView date;
        }
    }
}
