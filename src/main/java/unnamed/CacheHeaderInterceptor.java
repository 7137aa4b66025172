package unnamed;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sets Cache-Control max-age from X-ZenlaTia-TTL, copied as given, or to 31536000 seconds (365 ×
 * 86400, one year) when that header is absent.
 */
public class CacheHeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        Response originalResponse = chain.proceed(request);

        Response response;
        originalResponse.newBuilder().removeHeader("Pragma");

        if (originalResponse.header("X-ZenlaTia-TTL") != null) {
            response = originalResponse.newBuilder().header("Cache-Control", "max-age="+originalResponse.header("X-ZenlaTia-TTL")).build();
        }
        else {
            response = originalResponse.newBuilder().header("Cache-Control", "max-age=31536000").build();
        }

        return response;
    }

}
