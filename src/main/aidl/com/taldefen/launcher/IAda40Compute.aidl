package com.taldefen.launcher;

import com.taldefen.launcher.IAda40Callback;

interface IAda40Compute {
    String submit(String jobJson, IAda40Callback cb);
    String submitBatch(String jobsJsonArray, IAda40Callback cb);
    String status();
    long createContext(long containerId, double frequencyHz, int octave);
    void destroyContext(long contextId);
}
