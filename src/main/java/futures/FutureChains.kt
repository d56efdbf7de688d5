/*
 * Static pass-throughs to Guava's Futures helpers: one shields a future from cancellation, one
 * chains an asynchronous step and one attaches a callback, the last two running on the executor
 * the caller supplies.
 */
package futures

import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor

object FutureChains {
    /**
     * Cancelling the returned future leaves the given one running, while its result or failure
     * still passes through.
     */
    @JvmStatic
    fun <V> shielded(future: ListenableFuture<V>): ListenableFuture<V> = Futures.nonCancellationPropagating(future)

    @JvmStatic
    fun <I, O> transformAsync(future: ListenableFuture<I>, function: AsyncFunction<in I, out O>, executor: Executor):
        ListenableFuture<O> = Futures.transformAsync(future, function, executor)

    @JvmStatic
    fun <V> addCallback(future: ListenableFuture<V>, callback: FutureCallback<in V>, executor: Executor) =
        Futures.addCallback(future, callback, executor)
}
