package de.lorvenix.gba;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import de.greenrobot.event.EventBusException;

/**
 * Base of the component screens: knows its component from the arguments and receives its events on the bus
 * while it is attached.
 */
public class GbaFragment extends Fragment implements IGbaFragment {

    protected GbaApplication application;
    protected String componentRef;
    protected String componentTypeMetaData;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        application = (GbaApplication) context.getApplicationContext();
        Bundle args = getArguments();
        if (args != null) {
            componentRef = args.getString("componentRef");
            componentTypeMetaData = args.getString("componentTypeMetaData");
        }
        if (!application.getEventBus().isRegistered(this)) {
            try {
                application.getEventBus().register(this);
            } catch (EventBusException noEventHandlers) {
                // this screen takes no events
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // the main screen learns which component is shown
        application.getEventBus().post(this);
    }

    @Override
    public void onDetach() {
        if (application.getEventBus().isRegistered(this)) {
            application.getEventBus().unregister(this);
        }
        super.onDetach();
    }

    @Override
    public String getComponentTypeMetaData() {
        return componentTypeMetaData;
    }

    @Override
    public int getRequestedOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }
}
