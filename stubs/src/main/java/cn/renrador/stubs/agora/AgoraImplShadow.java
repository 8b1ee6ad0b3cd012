package cn.renrador.stubs.agora;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Agora voice engine's native side: the real io.agora.rtc 3.4.0 classes run, but
 * their Android-only native libraries cannot load on a desktop JVM, so loadNativeLibrary does
 * nothing. Robolectric turns the engine's native methods into no-ops that return 0 or null.
 */
@Implements(className = "io.agora.rtc.internal.RtcEngineImpl", isInAndroidSdk = false)
public class AgoraImplShadow {
    @Implementation
    protected static void loadNativeLibrary() {
    }
}
