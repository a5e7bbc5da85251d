/*
 * Holds the web screen's page title, load progress, loading flag and load-failure flag as state
 * flows kept in a ViewModel, so they survive configuration changes. MainChromeClient and
 * PageLoadClient write the mutable flows, and titleData, progressData and loadFailedData are
 * read-only views of those same flows for observers.
 */
package app.web;

import androidx.lifecycle.ViewModel;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public final class WebViewModel extends ViewModel {
    /**
     * Starts with a fixed placeholder title until the first non-blank page title arrives.
     */
    public final MutableStateFlow<String> title = StateFlowKt.MutableStateFlow("Sample Store");
    public final StateFlow<String> titleData = FlowKt.asStateFlow(this.title);
    public final MutableStateFlow<Integer> progress;
    public final StateFlow<Integer> progressData;
    public final MutableStateFlow<Boolean> progressing;
    public final MutableStateFlow<Boolean> loadFailed;
    public final StateFlow<Boolean> loadFailedData;

    public WebViewModel() {
        MutableStateFlow<Integer> progressFlow = StateFlowKt.MutableStateFlow(0);
        this.progress = progressFlow;
        this.progressData = FlowKt.asStateFlow(progressFlow);
        // progressing has no read-only view here, so readers use the mutable flow directly.
        this.progressing = StateFlowKt.MutableStateFlow(Boolean.FALSE);
        MutableStateFlow<Boolean> loadFailedFlow = StateFlowKt.MutableStateFlow(Boolean.FALSE);
        this.loadFailed = loadFailedFlow;
        this.loadFailedData = FlowKt.asStateFlow(loadFailedFlow);
    }
}
