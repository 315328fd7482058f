package tabs;

import android.content.Intent;
import android.os.Bundle;

/**
 * Prepares a VIEW intent that a browser opens as a custom tab: the session extra, even empty,
 * is what asks for the tab.
 */
public final class CustomTabsBuilder {
    public final Intent intent = new Intent(Intent.ACTION_VIEW);

    public CustomTabsBuilder() {
        Bundle session = new Bundle();
        session.putBinder("android.support.customtabs.extra.SESSION", null);
        intent.putExtras(session);
    }

    public CustomTabsConfig build() {
        return new CustomTabsConfig(intent, null);
    }
}
