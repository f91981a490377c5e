// Stand-in for React Native's ReactContext (no JS engine here): it knows the current activity and
// hands out the JS modules; every event emitted to JS is recorded and printed.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class ReactContext extends ContextWrapper {
    private final List<JsEvent> events = new ArrayList<>();
    private Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    /** The JS side of an emitter interface: each call is an event that JS receives. */
    @SuppressWarnings("unchecked")
    public <T> T getJSModule(final Class<T> jsInterface) {
        return (T) Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class[]{jsInterface},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        JsEvent event = new JsEvent(jsInterface.getSimpleName(), (String) args[0], args[1]);
                        System.out.println("JS <- " + event);
                        synchronized (events) {
                            events.add(event);
                        }
                        return null;
                    }
                });
    }

    /** What has reached JS so far, oldest first. */
    public List<JsEvent> getEmittedEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public static class JsEvent {
        public final String emitter;
        public final String name;
        public final Object data;

        JsEvent(String emitter, String name, Object data) {
            this.emitter = emitter;
            this.name = name;
            this.data = data;
        }

        @Override
        public String toString() {
            return emitter + " " + name + " " + data;
        }
    }
}
