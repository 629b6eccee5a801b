package com.tencent.tbs.reader;

/**
 * Stand-in for the TBS reader SDK's ITbsReaderCallback (com.tencent.tbs.reader, not served): the
 * reader's callback for actions on an open document.
 */
public interface ITbsReaderCallback {
    void onCallBackAction(Integer actionType, Object args, Object result);
}
