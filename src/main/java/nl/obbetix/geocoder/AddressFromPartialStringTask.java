/*
 * Runs a forward geocode of one typed address string on the AsyncTask background thread, wraps up
 * to five matches as UAAddress, and delivers the list on the main thread as the obj of a handler
 * message.
 */
package nl.obbetix.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.obbetix.logging.UALogger;

/**
 * Looks up the addresses that match a typed (partial) address with Android's Geocoder and
 * hands the handler a list of UAAddress (empty when none or on failure). A cancelled task hands
 * nothing.
 */
public class AddressFromPartialStringTask extends AsyncTask<String, Void, List<UAAddress>> {

    private static final String TAG = AddressFromPartialStringTask.class.getName();
    private static final int MAX_RESULTS = 5;

    private final Context context;
    private final Handler handler;

    public AddressFromPartialStringTask(Context context, Handler handler, Location nearby) {
        // Holds the application context rather than the caller's, so a running task keeps no
        // activity alive.
        this.context = context.getApplicationContext();
        this.handler = handler;
    }

    @Override
    protected List<UAAddress> doInBackground(String... partial) {
        List<UAAddress> result = new ArrayList<UAAddress>();
        // Only the first argument is used; no argument, a null string, or a device without a
        // Geocoder service give the empty list at once.
        if (partial.length == 0 || partial[0] == null || !Geocoder.isPresent()) {
            return result;
        }
        try {
            Geocoder geocoder = new Geocoder(context);
            List<Address> found = geocoder.getFromLocationName(partial[0], MAX_RESULTS);
            if (found != null) {
                for (Address address : found) {
                    result.add(new UAAddress(address));
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            // A failed lookup, such as one with no network, is only logged; the handler still gets
            // the empty list.
            UALogger.logException(TAG, e);
        }
        return result;
    }

    @Override
    protected void onPostExecute(List<UAAddress> addresses) {
        // Runs on the main thread after doInBackground; the message then goes through the
        // handler's own queue.
        Message msg = handler.obtainMessage();
        msg.obj = addresses;
        handler.sendMessage(msg);
    }
}
