// Stand-in for NoHttp's RequestMethod (not served): the HTTP verbs the app sends. The verb name is
// handed to okhttp3 as written.
package com.yanzhenjie.nohttp;

public enum RequestMethod {
    GET, POST, PUT, DELETE, HEAD;

    /**
     * POST and PUT always carry a body (an empty one when none was set); DELETE carries one only
     * when set; GET and HEAD never do.
     */
    boolean allowRequestBody() {
        return this == POST || this == PUT || this == DELETE;
    }
}
