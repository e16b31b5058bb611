/*
 * Shows the end state of a webshop transaction: the text passed in the arguments under "message"
 * is put into the status view on a white screen. onCreateView finds the webshop model, using the
 * model registered as "webshop" when the unit's own model has another type, and routes back
 * presses to backPressed.
 */
package nl.obbetix.units.webshop;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.Template;
import nl.obbetix.custom.UATextView;
import nl.obbetix.units.OnBackPressedListener;
import nl.obbetix.units.Unit;

public class UAFragWebshopTransactionEnd extends Unit {

    private static final String TAG = UAFragWebshopTransactionEnd.class.getName();

    protected static final String MESSAGE_TAG = "message";

    private UAModelWebshop webshopModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        rootView = inflater.inflate(R.layout.webshop_transaction_end, container, false);

        // Retrieve the model
        try {
            webshopModel = (UAModelWebshop)this.getUnitModel();
        } catch(ClassCastException e) {
            webshopModel = (UAModelWebshop)this.getUnitModelManager().getUnitModelByType("webshop");
        }

        this.setNavigationParams();
        ((Template)getActivity()).setOnBackPressedListener(new OnBackPressedListener() {
            @Override
            public void doBack() {
                backPressed();
            }
        });

        this.setStatusText();
        this.setBackgroundColour(Color.WHITE);

        return rootView;
    }

    @Override
    protected void initUnit() {

    }

    private void setStatusText() {
        UATextView status = (UATextView) rootView.findViewById(R.id.webshop_transaction_end_status);
        // getArguments must not be null here; a missing "message" key gives null, which a TextView
        // shows as empty text.
        String statusText = getArguments().getString(MESSAGE_TAG);
        status.setText(statusText);
    }

}
