// Stand-in for NoHttp's InitializationConfig (not served): keeps the application context and the
// network executor that NoHttp.initialize installs.
package com.yanzhenjie.nohttp;

import android.content.Context;

/**
 * Keeps the application context and the executor from Builder; an unset executor stays null, where
 * NoHttp supplies a default.
 */
public class InitializationConfig {
    private final Context context;
    private final OkHttpNetworkExecutor networkExecutor;

    private InitializationConfig(Builder builder) {
        this.context = builder.context;
        this.networkExecutor = builder.networkExecutor;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    OkHttpNetworkExecutor getNetworkExecutor() {
        return networkExecutor;
    }

    public static class Builder {
        private final Context context;
        private OkHttpNetworkExecutor networkExecutor;

        private Builder(Context context) {
            this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        }

        public Builder networkExecutor(OkHttpNetworkExecutor executor) {
            this.networkExecutor = executor;
            return this;
        }

        public InitializationConfig build() {
            return new InitializationConfig(this);
        }
    }
}
