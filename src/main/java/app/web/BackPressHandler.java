/*
 * Runs one of five single-argument callbacks, chosen by an integer kind, and each branch casts
 * payload to the type it needs. Kind 0 handles the back gesture for the main activity's web view.
 * Kind 1 renders a collection element as text, and kind 2 ignores its argument and calls a stored
 * zero-argument function. Kind 3 maps a throwable and keeps the result only when its message
 * matches the original. Any other kind releases a semaphore permit. Each kind must be paired with
 * the matching payload type, or invoke throws ClassCastException.
 */
package app.web;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.webkit.WebBackForwardList;

import com.fenronix.webview.MainActivity;
import com.fenronix.webview.R;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.AbstractCollection;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;
import kotlinx.coroutines.sync.Semaphore;

import views.ActivityBinding;

public final class BackPressHandler<P, T> extends Lambda<T> implements Function1<P, T> {
    /**
     * Selects the branch in invoke; every value other than 0 to 3 falls through to the semaphore
     * release.
     */
    public final int kind;
    /**
     * Branch-specific argument: an activity, a collection, a function, a mapper or a semaphore,
     * depending on kind.
     */
    public final Object payload;

    public BackPressHandler(int kind, Object payload) {
        super(1);
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final Object invoke(Object obj) {
        Unit unit = Unit.INSTANCE;
        Object result = null;
        switch (kind) {
            case 0:
                Intrinsics.checkNotNullParameter(obj, "$this$addCallback");
                MainActivity mainActivity = (MainActivity) payload;
                ActivityBinding activityBinding = mainActivity.binding;
                String currentPath = null;
                // binding is a late-initialised property, so reading it before it is set throws
                // instead of yielding null.
                if (activityBinding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                if (activityBinding.webView.canGoBack()) {
                    ActivityBinding activityBinding2 = mainActivity.binding;
                    if (activityBinding2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                    String url = activityBinding2.webView.getUrl();
                    // A null or blank URL leaves currentPath null, which sends control to the
                    // plain goBack branch.
                    if (url != null && !StringsKt.isBlank(url)) {
                        currentPath = Uri.parse(url).getPath();
                    }
                    // On a product page, back skips every consecutive earlier product entry
                    // instead of stepping back one page.
                    if (currentPath != null && currentPath.startsWith("/product/")) {
                        ActivityBinding activityBinding3 = mainActivity.binding;
                        if (activityBinding3 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                            throw null;
                        }
                        WebBackForwardList copyBackForwardList = activityBinding3.webView.copyBackForwardList();
                        Intrinsics.checkNotNullExpressionValue(copyBackForwardList, "copyBackForwardList(...)");
                        int currentIndex = copyBackForwardList.getCurrentIndex();
                        // Walks backward from the previous entry; with currentIndex 4, entries 3
                        // and 2 on /product/ paths and entry 1 elsewhere, the loop stops with
                        // targetIndex 1.
                        int index = currentIndex - 1;
                        int targetIndex = -1;
                        // find the nearest earlier entry that is not a product page
                        while (-1 < index) {
                            String entryUrl = copyBackForwardList.getItemAtIndex(index).getUrl();
                            if (entryUrl != null && !StringsKt.isBlank(entryUrl)) {
                                String path = Uri.parse(entryUrl).getPath();
                                if (!(path != null && path.startsWith("/product/"))) {
                                    targetIndex = index;
                                    break;
                                }
                                index--;
                            } else {
                                // An entry with a null or blank URL also counts as a stopping
                                // point.
                                targetIndex = index;
                                break;
                            }
                        }
                        // targetIndex stays -1 only when every earlier entry is a product page.
                        if (targetIndex != -1) {
                            ActivityBinding historyBinding = mainActivity.binding;
                            if (historyBinding == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("binding");
                                throw null;
                            }
                            // A negative offset jumps over several entries in one call; in the
                            // example above the offset is 1 - 4 = -3.
                            historyBinding.webView.goBackOrForward(targetIndex - currentIndex);
                        } else {
                            // With no non-product entry left, the home page is loaded rather than
                            // leaving the activity.
                            mainActivity.loadHomePage();
                        }
                    } else {
                        ActivityBinding activityBinding4 = mainActivity.binding;
                        if (activityBinding4 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                            throw null;
                        }
                        activityBinding4.webView.goBack();
                    }
                } else {
                    ActivityBinding activityBinding5 = mainActivity.binding;
                    if (activityBinding5 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                    // With no back history, an internal URL asks for confirmation before exiting,
                    // while any other URL finishes the activity at once.
                    if (MainActivity.isInternalUrl(mainActivity, activityBinding5.webView.getUrl())) {
                        Dialog dialog = mainActivity.activeDialog;
                        // Reusing activeDialog stops repeated presses from stacking several exit
                        // dialogs.
                        if (dialog == null || !dialog.isShowing()) {
                            mainActivity.activeDialog = new AlertDialog.Builder(mainActivity).setMessage(R.string.exit_message).setPositiveButton(R.string.exit, new ExitConfirmListener(mainActivity)).setNegativeButton(R.string.cancel, null).show();
                        }
                    } else {
                        mainActivity.finish();
                    }
                }
                return unit;
            case 1:
                // A collection that contains itself prints a placeholder here instead of
                // recursing.
                return obj == ((AbstractCollection) payload) ? "(this Collection)" : String.valueOf(obj);
            case 2:
                Intrinsics.checkNotNullParameter(obj, "it");
                return ((Function0) payload).invoke();
            case 3:
                Throwable error = (Throwable) obj;
                Function1 mapper = (Function1) payload;
                try {
                    // The mapped throwable is kept only if its message equals the original's
                    // message or the original's toString; otherwise the result is null.
                    Throwable mapped = (Throwable) mapper.invoke(error);
                    result = Intrinsics.areEqual(error.getMessage(), mapped.getMessage()) || Intrinsics.areEqual(mapped.getMessage(), error.toString()) ? mapped : null;
                } catch (Throwable failure) {
                    // An exception thrown by the mapper becomes a Result failure, which the check
                    // below turns into a null return.
                    result = ResultKt.createFailure(failure);
                }
                if (!(result instanceof Result.Failure)) {
                    return (Throwable) result;
                }
                return null;
            default:
                ((Semaphore) payload).release();
                return unit;
        }
    }
}
