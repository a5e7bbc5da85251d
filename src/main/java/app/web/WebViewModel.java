package app.web;

import androidx.lifecycle.a0_2;

public final class WebViewModel extends a0_2 {
    public final e1.g_2 title = new e1.g_2("Sample Store");
    public final e1.c_2 titleData = new e1.c_2(this.title);
    public final e1.g_2 progress;
    public final e1.c_2 progressData;
    public final e1.g_2 progressing;
    public final e1.g_2 loading;
    public final e1.c_2 loadingData;

    public WebViewModel() {
        e1.g_2 progressFlow = new e1.g_2(0);
        this.progress = progressFlow;
        this.progressData = new e1.c_2(progressFlow);
        this.progressing = new e1.g_2(Boolean.FALSE);
        e1.g_2 loadingFlow = new e1.g_2(Boolean.FALSE);
        this.loading = loadingFlow;
        this.loadingData = new e1.c_2(loadingFlow);
    }
}
