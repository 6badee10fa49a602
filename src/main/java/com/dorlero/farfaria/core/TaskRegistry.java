/*
 * Reuses one Loader per loader class and Params, creating and setting one up the first time a pair
 * is asked for. Listeners subscribe through getOrCreate and leave through unsubscribe.
 */
package com.dorlero.farfaria.core;

import java.util.HashSet;
import java.util.Set;

import com.dorlero.farfaria.AppContext;
import com.dorlero.farfaria.loader.Loader;
import com.dorlero.farfaria.loader.Params;
import com.dorlero.farfaria.loader.ResultListener;

/**
 * Keeps one loader per loader class and params, creating loaders on demand.
 */
public class TaskRegistry  {

    /**
     * Lookup is a linear scan matching the exact class and params.equals; nothing here removes a
     * loader.
     */
    private final Set<Loader> loaders = new HashSet<Loader>();
    private AppContext app;

    public TaskRegistry(AppContext app) {
       this.app = app;
    }

    public Loader getOrCreate(Class<? extends Loader> loaderClass, Params params) {
        // Null params are treated as Params.EMPTY, so null and EMPTY share one loader.
        if (params == null) { params = Params.EMPTY; }
        for (Loader loader : loaders) {
            if (loader.getClass() == loaderClass && loader.getParams().equals(params)) {
                return loader;
            }
        }

        try {
            // newInstance needs an accessible no-argument constructor, and its failures are
            // rethrown unchecked; setUp runs before the loader is registered.
            Loader newLoader = loaderClass.newInstance();
            newLoader.setUp(app, params);
            loaders.add(newLoader);
            return newLoader;
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public void subscribe(Class<? extends Loader> loaderClass, Params params, ResultListener<?, ?> listener) {
        getOrCreate(loaderClass, params).addListener(listener);
    }

    /**
     * Removes the listener from every loader, since which loader it joined is not recorded.
     */
    public void unsubscribe(ResultListener<?, ?> listener) {

        for (Loader loader : loaders) {
            loader.removeListener(listener);
        }

    }
}
