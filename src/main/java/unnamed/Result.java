/*
 * Holds either a Retrofit response or the error in its place. Both factories reject null, so
 * exactly one of the two fields is set.
 */
package unnamed;

import retrofit2.Response;

public final class Result<T> {
  public static <T> Result<T> ofError(Throwable error) {
    if (error == null) throw new NullPointerException("error == null");
    return new Result<>(null, error);
  }

  public static <T> Result<T> ofResponse(Response<T> response) {
    if (response == null) throw new NullPointerException("response == null");
    return new Result<>(response, null);
  }

  private final Response<T> response;
  private final Throwable error;

  private Result(Response<T> response, Throwable error) {
    this.response = response;
    this.error = error;
  }

}
