// Stand-in for React Native: the app event emitter that JS listens to.
package com.facebook.react.modules.core;

public interface RCTNativeAppEventEmitter {
    void emit(String eventName, Object data);
}
