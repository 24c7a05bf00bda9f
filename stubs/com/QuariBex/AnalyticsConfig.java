// Stand-in for the app's analytics set-up, an outside service that is not rebuilt here: it does nothing.
package com.QuariBex;

final class AnalyticsConfig {
    static void init() {
    }
}
