/*
 * Binds a list of ModelHexonCar objects to list rows, one row per car. Each row shows the car's
 * title in the colour read from the shared colour scheme, its price and arrow in the secondary
 * text colour, and a rounded thumbnail that Picasso loads.
 */
package nl.obbetix.units.hexon;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import nl.obbetix.ShellA4.R;
import nl.obbetix.custom.Fontastic;
import nl.obbetix.custom.UATextView;
import nl.obbetix.helpers.PicassoTransform;
import nl.obbetix.model.ColorSchemeModel;
import nl.obbetix.model.UAModel;

public class HexonListAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<ModelHexonCar> cars;
	private ColorSchemeModel color;
	int fgColor, customColor, customButtColor;

	public HexonListAdapter(Context context, ArrayList<ModelHexonCar> cars) {
		this.context = context;
		this.cars = cars;
		// The colours are copied into int fields once here, so every row uses the scheme as it
		// stood when the adapter was built.
		color = UAModel.getInstance(context).getColorSchemeModel();
		fgColor = color.getElemenInactFGColour();
		customColor = color.getHeaderBGColour();
		customButtColor = color.getButtDefaultBG();

	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			// The cast needs the context to be an Activity. The row is inflated against the parent
			// for its layout params but is not attached, because the list view attaches rows
			// itself.
			view = ((Activity) this.context).getLayoutInflater().inflate(
					R.layout.hexon_list_view_item, parent, false);
		}

		// A row view may be recycled, so a field the car has no value for is cleared.
		ModelHexonCar car = cars.get(position);
		if (car.getTitle() != null) {
			UATextView nameText = (UATextView) view
					.findViewById(R.id.hexon_car_name);
			nameText.setText(car.getTitle());
			// The colour is set only when a title exists, so a recycled row with no title keeps
			// the colour its last car gave it.
			nameText.setTextColor(fgColor);
		} else {
			((UATextView) view.findViewById(R.id.hexon_car_name)).setText(null);
		}

		if (car.getPrice() != null) {
			UATextView priceText = (UATextView) view
					.findViewById(R.id.hexon_car_price);
			priceText.setTextColor(context.getResources().getColor(
					R.color.text_secondary));
			priceText.setText(car.getPrice());
		} else {
			((UATextView) view.findViewById(R.id.hexon_car_price)).setText(null);
		}

		ImageView thumb = (ImageView) view.findViewById(R.id.hexon_car_thumb);

		// Picasso shows the placeholder while loading and the error drawable if the load fails.
		// With no thumbnail, a load still under way for the row's previous car is cancelled and
		// the view is emptied.
		if (car.getThumb() != null) {
			Picasso.with(this.context)
					.load(cars.get(position).getThumb())
					.transform(
							new PicassoTransform.RoundedCornersTransformation(
									context, 2))
					.error(R.drawable.image_error)
					.placeholder(R.drawable.image_placeholder).into(thumb);
		} else {
			Picasso.with(this.context).cancelRequest(thumb);
			thumb.setImageDrawable(null);
		}
		Fontastic nextArrow = (Fontastic) view
				.findViewById(R.id.hexon_list_next_arrow);
		nextArrow.setTextColor(context.getResources().getColor(
				R.color.text_secondary));
		return view;
	}

	@Override
	public int getCount() {
		// The count is the size of the list passed to the constructor, which the adapter holds by
		// reference rather than copying.
		return cars.size();
	}

	@Override
	public Object getItem(int position) {
		// This returns null for every position and getItemId returns 0, so the car behind a row
		// can only be found by indexing the car list by position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

}
