package ru.obvevex.mydiary.fragment;

import android.content.Context;

import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

import ru.obvevex.mydiary.busevent.BusProvider;

/**
 * Base fragment: keeps the attached Context in mContext and is registered on the event bus while
 * resumed, so the @Subscribe methods of subclasses get the bus events.
 */
public class FragmentOtto extends Fragment {

    protected Context mContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus bus = BusProvider.getInstance();
        if (!bus.isRegistered(this)) {
            try {
                bus.register(this);
            } catch (EventBusException e) {
                // a subclass without @Subscribe methods has nothing to receive
            }
        }
    }

    @Override
    public void onPause() {
        EventBus bus = BusProvider.getInstance();
        if (bus.isRegistered(this)) {
            bus.unregister(this);
        }
        super.onPause();
    }
}
