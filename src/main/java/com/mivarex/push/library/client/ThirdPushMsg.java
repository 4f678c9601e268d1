package com.mivarex.push.library.client;

import java.io.Serializable;

/**
 * A message from the push service; mReplay asks for an acknowledgement.
 */
public class ThirdPushMsg implements Serializable {
    private static final long serialVersionUID = 1L;

    public String mMsgID;
    public String mPassThroughData;
    public boolean mReplay;
}
