/*
 * Runs a Retrofit call synchronously on the subscribing thread and emits its response followed by
 * completion. Disposing the subscription cancels the call, and once the call is cancelled it emits
 * nothing more, not even an error.
 */
package unnamed;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.plugins.RxJavaPlugins;

import retrofit2.Call;
import retrofit2.Response;

final class CallObservable<T> extends Observable<Response<T>> {
  private final Call<T> call;

  CallObservable(Call<T> call) {
    this.call = call;
  }

  @Override protected void subscribeActual(Observer<? super Response<T>> observer) {
    // Since Call is a one-shot type, clone it for each new observer.
    Call<T> call = this.call.clone();
    CallDisposable disposable = new CallDisposable(call);
    observer.onSubscribe(disposable);

    // Becomes true only once onComplete is being sent, so an exception thrown from that callback
    // goes to the global handler instead of a second terminal onError.
    boolean terminated = false;
    try {
      Response<T> response = call.execute();
      if (!call.isCanceled()) {
        observer.onNext(response);
      }
      if (!call.isCanceled()) {
        terminated = true;
        observer.onComplete();
      }
    } catch (Throwable t) {
      Exceptions.throwIfFatal(t);
      if (terminated) {
        RxJavaPlugins.onError(t);
      } else if (!call.isCanceled()) {
        try {
          observer.onError(t);
        } catch (Throwable inner) {
          Exceptions.throwIfFatal(inner);
          RxJavaPlugins.onError(new CompositeException(t, inner));
        }
      }
    }
  }

  /**
   * Ties disposal to the cloned call: dispose cancels it, and isDisposed reports whether it is
   * cancelled.
   */
  static final class CallDisposable implements Disposable {
    private final Call<?> call;

    CallDisposable(Call<?> call) {
      this.call = call;
    }

    @Override public void dispose() {
      call.cancel();
    }

    @Override public boolean isDisposed() {
      return call.isCanceled();
    }
  }
}
