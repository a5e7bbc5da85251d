package app.web;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import com.fenronix.webview.MainActivity;
import com.fenronix.webview.R;

public final class BackPressHandler extends U0.h_2 implements T0.l_2 {
    public final int kind;
    public final Object payload;

    public BackPressHandler(int n, Object obj) {
        super(1);
        this.kind = n;
        this.payload = obj;
    }

    @Override // T0.l_2
    public final Object j(Object obj) {
        K0.h_2 unit = K0.h_2.a;
        int kind = this.kind;
        Object payload = this.payload;
        Object result = null;
        switch (kind) {
            case 0:
                I0.p_2.z((a.u_2) obj, "$this$addCallback");
                MainActivity mainActivity = (MainActivity) payload;
                k.x_2 activityBinding = mainActivity.binding;
                String str = null;
                if (activityBinding == null) {
                    I0.p_2.k1("binding");
                    throw null;
                }
                if (((WebView) activityBinding.f).canGoBack()) {
                    k.x_2 activityBinding2 = mainActivity.binding;
                    if (activityBinding2 == null) {
                        I0.p_2.k1("binding");
                        throw null;
                    }
                    String url = ((WebView) activityBinding2.f).getUrl();
                    if (url != null && !b1.c_2.y1(url)) {
                        str = Uri.parse(url).getPath();
                    }
                    if (str != null && str.startsWith("/product/")) {
                        k.x_2 activityBinding3 = mainActivity.binding;
                        if (activityBinding3 == null) {
                            I0.p_2.k1("binding");
                            throw null;
                        }
                        WebBackForwardList copyBackForwardList = ((WebView) activityBinding3.f).copyBackForwardList();
                        I0.p_2.y(copyBackForwardList, "copyBackForwardList(...)");
                        int currentIndex = copyBackForwardList.getCurrentIndex();
                        int index = currentIndex - 1;
                        int targetIndex = -1;
                        // find the nearest earlier entry that is not a product page
                        while (-1 < index) {
                            String entryUrl = copyBackForwardList.getItemAtIndex(index).getUrl();
                            if (entryUrl != null && !b1.c_2.y1(entryUrl)) {
                                String path = Uri.parse(entryUrl).getPath();
                                if (!(path != null && path.startsWith("/product/"))) {
                                    targetIndex = index;
                                    break;
                                }
                                index--;
                            } else {
                                targetIndex = index;
                                break;
                            }
                        }
                        if (targetIndex != -1) {
                            k.x_2 historyBinding = mainActivity.binding;
                            if (historyBinding == null) {
                                I0.p_2.k1("binding");
                                throw null;
                            }
                            ((WebView) historyBinding.f).goBackOrForward(targetIndex - currentIndex);
                        } else {
                            mainActivity.loadHomePage();
                        }
                    } else {
                        k.x_2 activityBinding4 = mainActivity.binding;
                        if (activityBinding4 == null) {
                            I0.p_2.k1("binding");
                            throw null;
                        }
                        ((WebView) activityBinding4.f).goBack();
                    }
                } else {
                    k.x_2 activityBinding5 = mainActivity.binding;
                    if (activityBinding5 == null) {
                        I0.p_2.k1("binding");
                        throw null;
                    }
                    if (MainActivity.isInternalUrl(mainActivity, ((WebView) activityBinding5.f).getUrl())) {
                        Dialog dialog = mainActivity.activeDialog;
                        if (dialog == null || !dialog.isShowing()) {
                            mainActivity.activeDialog = new AlertDialog.Builder(mainActivity).setMessage(R.string.exit_message).setPositiveButton(R.string.exit, new ExitConfirmListener(mainActivity)).setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null).show();
                        }
                    } else {
                        mainActivity.finish();
                    }
                }
                return unit;
            case 1:
                return obj == ((L0.a_2) payload) ? "(this Collection)" : String.valueOf(obj);
            case 2:
                I0.p_2.z(obj, "it");
                return ((T0.a_2) payload).c();
            case 3:
                Throwable error = (Throwable) obj;
                T0.l_2 mapper = (T0.l_2) payload;
                try {
                    Throwable mapped = (Throwable) mapper.j(error);
                    Throwable kept = I0.p_2.j(error.getMessage(), mapped.getMessage()) || I0.p_2.j(mapped.getMessage(), error.toString()) ? mapped : null;
                    result = kept;
                } catch (Throwable failure) {
                    result = I0.p_2.Q(failure);
                }
                if (!(result instanceof K0.c_2)) {
                    return (Throwable) result;
                }
                return null;
            default:
                Throwable cause = (Throwable) obj;
                ((i1.i_2) payload).b();
                return unit;
        }
    }
}
