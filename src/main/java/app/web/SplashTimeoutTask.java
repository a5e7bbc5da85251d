/*
 * Coroutine state machine for a one-shot delayed call into SplashActivity. create builds a fresh
 * instance with the same delay and activity for each launch, invoke runs that instance from the
 * start, and invokeSuspend does the work in at most two entries.
 */
package app.web;

import com.fenronix.webview.SplashActivity;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.DelayKt;

/** The splash's timeout: waits delayMs, then runs the initial check that the clip's end would run. */
public final class SplashTimeoutTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final long delayMs;
    public final SplashActivity activity;
    public int label;

    public SplashTimeoutTask(long delayMs, SplashActivity splashActivity, Continuation continuation) {
        super(2, continuation);
        this.delayMs = delayMs;
        this.activity = splashActivity;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new SplashTimeoutTask(this.delayMs, this.activity, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((SplashTimeoutTask) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed resumption, such as a cancellation during the delay, is rethrown here, so
        // onInitialCheck does not run for a cancelled job.
        ResultKt.throwOnFailure(result);
        // Label moves from 0 to 1 before delaying, so when delay suspends, the resumption comes
        // back with label 1 and goes straight to the check.
        if (this.label == 0) {
            this.label = 1;
            if (DelayKt.delay(this.delayMs, this) == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                return IntrinsicsKt.getCOROUTINE_SUSPENDED();
            }
        }
        this.activity.onInitialCheck();
        return Unit.INSTANCE;
    }
}
