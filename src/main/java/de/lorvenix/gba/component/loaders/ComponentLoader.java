/*
 * Loads a component object by class and id, either from a Paper cache or from the server, and
 * posts it on the application's event bus. The last String among the request args becomes the type
 * sent to the server. The last OpenListDetailEvent among them picks the entry to select in a list.
 * DeviceInfo is kept under one fixed key of the default book, and every other class under
 * "SimpleName-id" in the "components" book. Activation responses bypass the cache, and a failed
 * load posts nothing.
 */
package de.lorvenix.gba.component.loaders;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import de.lorvenix.de.tellavio.api.chat.Tellavio;
import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.event.LoadComponentEvent;
import de.lorvenix.gba.utils.OpenListDetailEvent;
import de.lorvenix.portal.dto.DeviceInfo;
import de.lorvenix.portal.dto.component.ListComponent;

import io.paperdb.Book;
import io.paperdb.Paper;

import java.io.IOException;

import retrofit2.Response;

/**
 * Answers a LoadComponentEvent: posts the kept copy of the requested object, or (forced, or none kept) the one
 * loaded from the server.
 */
public class ComponentLoader {
    private final GbaApplication application;

    public ComponentLoader(GbaApplication application) {
        this.application = application;
    }

    /**
     * The server call runs synchronously through execute(), so this must not run on the main
     * thread.
     */
    public void onEventBackgroundThread(LoadComponentEvent<?> event) {
        String type = null;
        OpenListDetailEvent listDetail = null;
        for (Object arg : event.args) {
            if (arg instanceof String) {
                type = (String) arg;
            } else if (arg instanceof OpenListDetailEvent) {
                listDetail = (OpenListDetailEvent) arg;
            }
        }
        boolean isDeviceInfo = event.clazz == DeviceInfo.class;
        Book book = isDeviceInfo ? Paper.book() : Paper.book("components");
        // For example, a ListComponent with id 42 is kept as "ListComponent-42", and a null id
        // gives "ListComponent-null".
        String key = isDeviceInfo ? "deviceInfo" : event.clazz.getSimpleName() + "-" + event.id;
        // activations are actions on the server and never kept
        boolean keep = event.clazz != ComponentActivator.ComponentActivatorResponse.class;

        Object loaded = event.force || !keep ? null : book.read(key);
        if (loaded == null) {
            try {
                Response<JsonElement> response = Tellavio.getTellavioAPI().loadComponent(application.getAppId(),
                        event.clazz.getSimpleName(), event.id, application.getTellavioDeviceId(), type).execute();
                // A response without a body logs the class, id and HTTP code and returns, so
                // listeners receive nothing for this request.
                if (response.body() == null) {
                    Log.e("ComponentLoader", event.clazz.getSimpleName() + " " + event.id + ": " + response.code());
                    return;
                }
                loaded = new Gson().fromJson(response.body(), event.clazz);
            } catch (IOException e) {
                Log.e("ComponentLoader", event.clazz.getSimpleName() + " " + event.id, e);
                return;
            }
            if (keep) {
                book.write(key, loaded);
            }
        }
        // The selection is applied after the cache write, so it belongs to the object posted for
        // this request.
        if (loaded instanceof ListComponent && listDetail != null) {
            ((ListComponent) loaded).setSelectedPoiId(listDetail.getPoiId());
        }
        application.getEventBus().post(loaded);
    }
}
