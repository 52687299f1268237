// Robolectric stand-in for React Native's Arguments.createMap, whose WritableNativeMap needs
// libreactnativejni.so, which a desktop JVM can't load: hands out React Native's own JavaOnlyMap.
package cc.jalrarix.app.merchant;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Arguments.class)
public class ShadowArguments {

    @Implementation
    protected static WritableMap createMap() {
        // JavaOnlyMap keeps its values in Java, so tests can read them back with getString and
        // getInt.
        return new JavaOnlyMap();
    }
}
