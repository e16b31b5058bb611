/*
 * Lists the cars passed under "cars" in the arguments and, on a tap, opens the detail screen with
 * the whole list and the tapped position. A processing overlay stays hidden until a row is tapped.
 */
package nl.obbetix.units.hexon;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;

import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.Template;
import nl.obbetix.units.OnBackPressedListener;
import nl.obbetix.units.Unit;

public class UAFragHexonList extends Unit {

	/**
	 * These keys match what UAFragHexonDetail.initUnit reads from its arguments.
	 */
	public static final String CAR_LIST_TAG = "cars";
	public static final String CAR_INDEX_TAG = "index";

	private UAModelHexon hexonModel;

	private ListView hexonListView;

	private ArrayList<ModelHexonCar> cars;
	private View processingOverlay;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

		rootView = inflater.inflate(R.layout.hexon_list_view, container, false);
		try {
			hexonModel = (UAModelHexon) getUnitModel();
		} catch (ClassCastException e) {
			hexonModel = (UAModelHexon) getUnitModelManager().getUnitModelByType("hexon");
		}

		setNavigationParams();

		processingOverlay = rootView.findViewById(R.id.processing_overlay);
		processingOverlay.setVisibility(View.INVISIBLE);
		// The transparent background means only the progress wheel shows over the list.
		processingOverlay.setBackgroundColor(getResources().getColor(R.color.transparent));

		ProgressWheel progress = (ProgressWheel) processingOverlay.findViewById(R.id.overlay_progresswheel);
		// The wheel uses the colour scheme's default button background colour.
		progress.setBarColor(getColorSchemeModel().getButtDefaultBG());

		rootView.setBackgroundColor(Color.WHITE);

		cars = getArguments().getParcelableArrayList("cars");
		hexonListView = (ListView) rootView.findViewById(R.id.hexon_list_layout);

		initUnit();

		return rootView;
	}

	@Override
	protected void initUnit() {

		setUnitTitle(getUnitModel().getName());

		((Template)getActivity()).setOnBackPressedListener(new OnBackPressedListener() {
			@Override
			public void doBack() {
				backPressed();
			}
		});
		HexonListAdapter listAdapter = new HexonListAdapter(getActivity(), cars);
		hexonListView.setAdapter(listAdapter);
		hexonListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Shows the overlay while the detail fragment is being opened.
				processingOverlay.setVisibility(View.VISIBLE);
				Bundle bundle = new Bundle();
				// The full list goes along, so the detail screen's arrows can step through every
				// car, not just the tapped one.
				bundle.putParcelableArrayList(CAR_LIST_TAG, cars);
				bundle.putInt(CAR_INDEX_TAG, position);
				navigateTo(new UAFragHexonDetail(), bundle, true, true);
			}
		});
	}
}
