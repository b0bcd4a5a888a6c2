/*
 * Shows the files recorded in MediaDB as a list and rebuilds its adapter from the database every
 * time reloadItems runs. HomeActivity calls reloadItems whenever it opens this page.
 */
package grant.video.converter.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import grant.gp.player.R;
import grant.video.converter.adapter.ConversionsAdapter;
import grant.video.converter.db.MediaDB;
import grant.video.converter.utility.Utility;

public class ConversionsFragment extends Fragment {

	RecyclerView rv;
	MediaDB db = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_conversions, container, false);
		// Both db and rv exist only once the view has been made, so calling reloadItems before
		// onCreateView would fail.
		db = new MediaDB(getActivity());
		rv = (RecyclerView) view.findViewById(R.id.rv);
		rv.setLayoutManager(new LinearLayoutManager(getActivity()));
		reloadItems();
		return view;
	}

	/** Re-reads the converted files, newest first and existing only, and rebinds the list. */
	public void reloadItems() {
		rv.setAdapter(new ConversionsAdapter(this, Utility.reverseMedia(db.getAllMedia())));
	}
}
