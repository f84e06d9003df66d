// Stand-in for NoHttp's rest.StringRequest (not served): the reply body as text, decoded with the
// charset of the reply's Content-Type (UTF-8 when none is named).
package com.yanzhenjie.nohttp.rest;

import com.yanzhenjie.nohttp.Headers;
import com.yanzhenjie.nohttp.RequestMethod;

import java.nio.charset.Charset;
import java.util.List;

import okhttp3.MediaType;

public class StringRequest extends Request<String> {

    public StringRequest(String url, RequestMethod method) {
        super(url, method);
    }

    @Override
    protected String parseResponse(Headers responseHeaders, byte[] body) {
        Charset charset = Charset.forName("UTF-8");
        List<String> types = responseHeaders.getValues("Content-Type");
        if (!types.isEmpty()) {
            MediaType type = MediaType.parse(types.get(0));
            if (type != null) {
                charset = type.charset(charset);
            }
        }
        return body == null ? "" : new String(body, charset);
    }
}
