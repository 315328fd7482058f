package tabs;

import android.content.Intent;
import android.os.Bundle;

/** The custom tab's intent and the start options handed to startActivity. */
public final class CustomTabsConfig {
    public final Intent intent;
    public final Bundle options;

    public CustomTabsConfig(Intent intent, Bundle options) {
        this.intent = intent;
        this.options = options;
    }
}
