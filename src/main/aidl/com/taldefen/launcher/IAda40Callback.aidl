package com.taldefen.launcher;

interface IAda40Callback {
    void onResult(String requestId, String json);
    void onError(String requestId, String message);
}
