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

    private final Set<Loader> listeners = new HashSet<Loader>();
    private AppContext app;

    public TaskRegistry(AppContext app) {
       this.app = app;
    }

    public Loader getOrCreate(Class<? extends Loader> loaderClass, Params params) {
        if (params == null) { params = Params.EMPTY; }
        for (Loader loader : listeners) {
            if (loader.getClass() == loaderClass && loader.getParams().equals(params)) {
                return loader;
            }
        }

        try {
            Loader newListener = loaderClass.newInstance();
            newListener.setUp(app, params);
            listeners.add(newListener);
            return newListener;
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public void subscribe(Class<? extends Loader> loaderClass, Params args, ResultListener<?, ?> listener) {
        getOrCreate(loaderClass, args).addListener(listener);
    }

    public void dispatchToAll(ResultListener<?, ?> result) {

        for (Loader loader : listeners) {
            loader.removeListener(result);
        }

    }
}
